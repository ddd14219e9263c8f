package com.ixreza.agent.android.crash.so;

/**
 * The callback that handles a native crash as soon as its file is written.
 */
public interface EmergencyCallback extends NativeCrashCallback {
}
