/*
 * Holds the settings NativeCrashCore.init reads: file limits passed to CrashFileManager and
 * tracing options passed to the native handler; init fills an empty version or path.
 */
package com.ixreza.agent.android.crash.so;

import com.ixreza.log.Logger;

public final class NativeCrashConfig {
    public String version = null;
    public String path = null;

    public int timeout = 5000;

    public Logger logger = null;

    public int level = 0;

    public int maxSize = 128;

    /**
     * When false, init skips installing the native handler and returns 0.
     */
    public boolean enabled = true;

    public boolean catchAll = true;

    public int maxCount = 10;

    public int maxCountPerThread = 50;

    public int maxThreadHashSize = 50;

    public int maxTraceLines = 200;

    public boolean filterAnonymous = true;

    public boolean filterM = true;

    public boolean filterN = true;

    public int delay = 0;

    public String[] ignoredThreads = null;

    public NativeCrashCallback callback = null;
}
