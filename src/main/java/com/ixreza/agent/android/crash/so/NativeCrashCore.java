/*
 * Sets up native crash capture once and keeps the resolved package name, version and crash
 * directory in static fields for later readers such as NativeCrashManager.getCrashFiles. init
 * fills missing config values from the application context, configures CrashFileManager, installs
 * the native handler through NativeCrashHandler when enabled, then calls
 * CrashFileManager.maintain. The getters just return the static fields, which stay null until init
 * has run far enough to set them.
 */
package com.ixreza.agent.android.crash.so;

import android.content.Context;
import android.text.TextUtils;

import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import apm.sdk.agent.android.crash.support.CrashFileManager;

public final class NativeCrashCore {
    public static boolean initialized = false;
    public static String crashDir;
    public static Logger logger = Log2.getLogger();
    public static String version;
    public static String packageName;

    public static synchronized int init(Context context, NativeCrashConfig config) {
        if (initialized) {
            // Later calls return 0 without touching any state.
            return 0;
        } else {
            // Set before the null-context check, so a call with a null context still uses up the
            // single init, and later calls return 0 although nothing was installed.
            initialized = true;
            if (context == null) {
                return -1;
            } else {
                // Falls back to the given context if it has no application context.
                Context ctx = context.getApplicationContext();
                if (ctx == null) {
                    ctx = context;
                }

                if (config == null) {
                    config = new NativeCrashConfig();
                }

                packageName = ctx.getPackageName();
                if (TextUtils.isEmpty(packageName)) {
                    packageName = "unknown";
                }

                NativeCrashConfig cfg = config;

                if (TextUtils.isEmpty(cfg.version)) {
                    cfg.version = AppStaticUtils.getVerName(ctx);
                }

                version = cfg.version;

                if (TextUtils.isEmpty(cfg.path)) {
                    // Gives <filesDir>/kytombs when no path is configured.
                    cfg.path = ctx.getFilesDir() + "/kytombs";
                }

                crashDir = cfg.path;

                // The file manager is configured with the same directory before the native handler
                // is installed.
                CrashFileManager.getInstance().init(cfg.path, 0, cfg.maxCount, cfg.level, cfg.maxSize, cfg.timeout);

                // Ends as 0 when disabled, -3 when install catches a Throwable from initEx, and
                // otherwise the native result.
                int ret;
                // Each field passes to the install parameter of the same name.
                ret = cfg.enabled ? NativeCrashHandler.getInstance().install(
                        ctx, cfg.version, cfg.path, cfg.catchAll, cfg.maxCountPerThread,
                        cfg.maxThreadHashSize, cfg.maxTraceLines, cfg.filterAnonymous, cfg.filterM,
                        cfg.filterN, cfg.delay, cfg.ignoredThreads, cfg.callback) : 0;

                CrashFileManager.getInstance().maintain();
                return ret;
            }
        }
    }

    public static String getVersion() {
        return version;
    }

    public static String getCrashDir() {
        return crashDir;
    }

    public static Logger getLogger() {
        return logger;
    }


    public static String getPackageName() {
        return packageName;
    }
}
