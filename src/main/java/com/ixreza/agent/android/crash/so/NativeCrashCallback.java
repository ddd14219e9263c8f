package com.ixreza.agent.android.crash.so;

/**
 * Called back by the native crash handler with the crash file it wrote and an optional message
 * (the Java stack trace).
 */
public interface NativeCrashCallback {
    void onEmergency(String logPath, String message);
}
