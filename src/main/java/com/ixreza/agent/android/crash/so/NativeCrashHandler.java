package com.ixreza.agent.android.crash.so;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Process-wide singleton; the native side is told this class and the method name "callback" when
 * it is installed.
 */
public class NativeCrashHandler {
    public static final NativeCrashHandler instance = new NativeCrashHandler();

    public NativeCrashCallback callback = null;

    public static NativeCrashHandler getInstance() {
        return instance;
    }

    /**
     * The method the native side calls back, by the name install hands it, with the crash file it
     * wrote and an optional message; passed on to the callback that install stored.
     */
    public static void callback(String logPath, String message) {
        if (instance.callback != null) {
            instance.callback.onEmergency(logPath, message);
        }
    }

    /**
     * Arguments cross JNI by position, so their order and types must match the native signature.
     */
    public native static int initEx(Context context, boolean catchAll, String appVer, String dumpPath,
                                    String subDirName, String fileNameExt, int maxCountPerThread, int maxThreadHashSize,
                                    int maxTraceLines, boolean filterAnonymous, boolean filterM, boolean filterN, int delay,
                                    String[] ignoredThreads, String callbackClz, String callbackName);

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public final int install(Context context, String appVer, String crashDir,
                             boolean catchAll, int maxCountPerThread, int maxThreadHashSize, int maxTraceLines,
                             boolean filterAnonymous, boolean filterM, boolean filterN, int delay, String[] ignoredThreads,
                             NativeCrashCallback callback) {
        // Stored before initEx runs, so it is kept even if native setup fails.
        this.callback = callback;
        int ret;
        // ".native.crash" must match the suffix that NativeCrashManager.getCrashFiles filters on.
        try {
            // the last two arguments name the class and method handed to the native side for callbacks
            ret = initEx(context, catchAll, appVer, crashDir, "kytomb", ".native.crash",
                    maxCountPerThread, maxThreadHashSize, maxTraceLines, filterAnonymous, filterM, filterN,
                    delay, ignoredThreads, "com/ixreza/agent/android/crash/so/NativeCrashHandler", "callback");
        } catch (Throwable e) {
            // -3 means initEx threw, e.g. UnsatisfiedLinkError when the native library is not
            // loaded; other values come from native code.
            ret = -3;
            NativeCrashCore.getLogger().warn("NativeCrashHandler initEx failed : " + e);
        }

        return ret;
    }
}
