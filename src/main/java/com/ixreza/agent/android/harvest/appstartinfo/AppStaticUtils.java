package com.ixreza.agent.android.harvest.appstartinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixreza.config.AgentConfig;

import app.utils.stats.StaticUtilsHolder;

/**
 * The context lives on the instance from StaticUtilsHolder.getUtils(), so all static getters and
 * setters share that one slot.
 */
public class AppStaticUtils {

    public Context context;

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public static Context getContext() {
        return StaticUtilsHolder.getUtils().context;
    }

    /**
     * 设置上下文
     *
     * @param context 上下文
     */
    public static void setContext(Context context) {
        StaticUtilsHolder.getUtils().context = context;
    }

    /**
     * A null context returns before any flag is changed or any context is stored.
     */
    public static void onAppStarted(Context context) {
        if (context == null) {
            return;
        }
        AgentConfig.getInstance().setProxyEnabled(true);
        SharedPreferences ipSP = context.getSharedPreferences("AppStartTimeInfo", Context.MODE_PRIVATE);
        // The key defaults to true, so only a launch with no stored flag sees true. The flag is
        // written false at once, and the IPv6 setting records the result for onAppLoadEnded.
        boolean isFirstRun = ipSP.getBoolean("is_first_run", true);
        if (isFirstRun) {
            SharedPreferences.Editor editor = ipSP.edit();
            editor.putBoolean("is_first_run", false);
            editor.apply();
            AgentConfig.getInstance().setIpv6Enabled(true);
        } else {
            AgentConfig.getInstance().setIpv6Enabled(false);
        }
        // Stored before onAppLoadEnded or onAppRestart can act, since both do nothing while
        // getContext() is null.
        setContext(context);
        AgentConfig.getInstance().setTraceStartMs(System.currentTimeMillis());
    }

    public static void onAppLoadEnded(String functionName) {
        if (getContext() != null) {
            int pre_ver = getPreVer();
            int ver_code = getVersionCode(getContext());

            boolean istrue = AgentConfig.getInstance().getIpv6Enabled();

            // Here -1 means no version has been saved yet, so an upgrade is detected only once one
            // is stored. A first run enters through the flag instead.
            if ((pre_ver != -1 && ver_code > pre_ver) || istrue) {
                if (AgentConfig.getInstance().getTraceStartMs() > 0) {
                    if (AgentConfig.ready) {
                        AgentConfig.getInstance().setTraceLimitMs(0);
                    } else {
                        // Elapsed ms since the start value. For example, now 1000500 minus start
                        // 1000000 gives 500.
                        AgentConfig.getInstance().setTraceLimitMs(System.currentTimeMillis() - (AgentConfig.getInstance().getTraceStartMs()));
                    }
                    // Clearing the flag lets the block below run in this same call.
                    AgentConfig.getInstance().setIpv6Enabled(false);
                    if (!"".equals(ver_code)) {
                        // 保存当前版本号
                        savePreVer(ver_code);
                    }
                }
            }


            // The proxy flag is cleared inside, so this runs at most once per onAppStarted.
            if (!AgentConfig.getInstance().getIpv6Enabled() && AgentConfig.getInstance().getTraceStartMs() > 0 && AgentConfig.getInstance().getProxyEnabled()) {
                if (AgentConfig.ready) {
                    AgentConfig.getInstance().setTraceEndMs(0);
                } else {
                    AgentConfig.getInstance().setTraceEndMs(System.currentTimeMillis() - (AgentConfig.getInstance().getTraceStartMs()));
                }
                AgentConfig.getInstance().setProxyEnabled(false);
            }
            if (AgentConfig.loaded) {
                long endMs = System.currentTimeMillis();
                // Needs a 13-digit millisecond timestamp that is earlier than now. Zero and
                // second-based values fall through to 0. For example, startMs 1700000000000 has 13
                // digits.
                if (endMs > AgentConfig.startMs && String.valueOf(AgentConfig.startMs).length() == 13) {
                    AgentConfig.getInstance().setTraceMaxMs(endMs - AgentConfig.startMs);
                } else {
                    AgentConfig.getInstance().setTraceMaxMs(0);
                }
                // Cleared so that the duration is recorded once per restart.
                AgentConfig.loaded = false;
            }
        }
    }

    /**
     * startMs is reset only while loaded is set.
     */
    public static void onAppRestart(String functionName) {
        if (getContext() != null) {
            if (AgentConfig.loaded) {
                AgentConfig.startMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * Requires a non-null context. Writes to the same preferences file as onAppStarted.
     */
    public static void savePreVer(int ver_code) {
        SharedPreferences ipSP = getContext().getSharedPreferences("AppStartTimeInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ipSP.edit();
        editor.putInt("pre_ver", ver_code);
        editor.apply();
    }

    /**
     * Returns -1 when no version has been saved. Requires a non-null context.
     */
    public static int getPreVer() {
        SharedPreferences ipSP = getContext().getSharedPreferences("AppStartTimeInfo", Context.MODE_PRIVATE);
        return ipSP.getInt("pre_ver", -1);
    }

    /**
     * Returns 0 if the package lookup fails.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = ctx.getPackageManager().
                    getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns an empty string if the package is not found. Only NameNotFoundException is caught
     * here, unlike getVersionCode.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.
                    getPackageManager().
                    getPackageInfo(
                            context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

}
