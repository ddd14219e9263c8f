/*
 * Measures app launch durations by stamping times into the AgentConfig singleton and the private
 * "AppStartTimeInfo" preferences. onAppStarted must run first: it stores the context shared
 * through StaticUtilsHolder, sets the cold-start pending flag, decides whether this is a first run
 * and records the start time. onAppRestart stamps restartMs while backgrounded is set.
 * onAppLoadEnded later turns these stamps into first-launch, cold-start and hot-start durations,
 * clearing each flag it consumes so each measurement is taken once.
 */
package com.ixreza.agent.android.harvest.appstartinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.ixreza.config.AgentConfig;

import app.utils.stats.StaticUtilsHolder;

public class AppStaticUtils {

    /**
     * Held on the object returned by StaticUtilsHolder.getUtils(); the static getContext and
     * setContext read and write it there, so every caller sees the same context.
     */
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
     * A null context returns before any flag or timestamp is set, so no start is recorded for this
     * launch.
     */
    public static void onAppStarted(Context context) {
        if (context == null) {
            return;
        }
        AgentConfig.getInstance().setColdStartPending(true);
        SharedPreferences prefs = context.getSharedPreferences("AppStartTimeInfo", Context.MODE_PRIVATE);
        // The key defaults to true, so only a launch with no stored flag sees true. The flag is
        // written false at once, and firstLaunch records the result for onAppLoadEnded.
        boolean isFirstRun = prefs.getBoolean("is_first_run", true);
        if (isFirstRun) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_first_run", false);
            editor.apply();
            AgentConfig.getInstance().setFirstLaunch(true);
        } else {
            AgentConfig.getInstance().setFirstLaunch(false);
        }
        setContext(context);
        // Taken last, as the base that onAppLoadEnded subtracts from; a start at 1000 ms and a
        // load end at 1800 ms gives 800 ms.
        AgentConfig.getInstance().setAppStartMs(System.currentTimeMillis());
    }

    public static void onAppLoadEnded(String functionName) {
        if (getContext() != null) {
            // -1 means no version has been saved yet, as after a fresh install; a 0 from
            // getVersionCode means the lookup failed.
            int pre_ver = getPreVer();
            int ver_code = getVersionCode(getContext());

            boolean firstLaunch = AgentConfig.getInstance().getFirstLaunch();

            // Runs on an upgrade or a first run: a stored 3 with a current 4 qualifies, while a
            // stored -1 qualifies only through firstLaunch.
            if ((pre_ver != -1 && ver_code > pre_ver) || firstLaunch) {
                // Without a start stamp from onAppStarted nothing is measured here or below, and
                // firstLaunch and pre_ver stay as they were.
                if (AgentConfig.getInstance().getAppStartMs() > 0) {
                    if (AgentConfig.launchInterrupted) {
                        AgentConfig.getInstance().setFirstLaunchMs(0);
                    } else {
                        AgentConfig.getInstance().setFirstLaunchMs(System.currentTimeMillis() - (AgentConfig.getInstance().getAppStartMs()));
                    }
                    // Clearing firstLaunch lets the cold-start block below also run in this same
                    // call, so a first launch records both durations from the same start time.
                    AgentConfig.getInstance().setFirstLaunch(false);
                    if (!"".equals(ver_code)) {
                        // 保存当前版本号
                        savePreVer(ver_code);
                    }
                }
            }


            // coldStartPending is cleared inside, so this runs at most once per onAppStarted.
            if (!AgentConfig.getInstance().getFirstLaunch() && AgentConfig.getInstance().getAppStartMs() > 0 && AgentConfig.getInstance().getColdStartPending()) {
                // When launchInterrupted is set, the duration is recorded as 0 rather than
                // measured.
                if (AgentConfig.launchInterrupted) {
                    AgentConfig.getInstance().setColdStartMs(0);
                } else {
                    AgentConfig.getInstance().setColdStartMs(System.currentTimeMillis() - (AgentConfig.getInstance().getAppStartMs()));
                }
                AgentConfig.getInstance().setColdStartPending(false);
            }
            // Hot start spans from the onAppRestart stamp to now; backgrounded is cleared
            // afterward, so later calls skip this block until it is set again.
            if (AgentConfig.backgrounded) {
                long endMs = System.currentTimeMillis();
                // Needs a 13-digit millisecond timestamp that is earlier than now. Zero and
                // second-based values fall through to 0. For example, restartMs 1700000000000 has 13
                // digits.
                if (endMs > AgentConfig.restartMs && String.valueOf(AgentConfig.restartMs).length() == 13) {
                    AgentConfig.getInstance().setHotStartMs(endMs - AgentConfig.restartMs);
                } else {
                    AgentConfig.getInstance().setHotStartMs(0);
                }
                AgentConfig.backgrounded = false;
            }
        }
    }

    /**
     * restartMs is reset only while backgrounded is set.
     */
    public static void onAppRestart(String functionName) {
        if (getContext() != null) {
            if (AgentConfig.backgrounded) {
                AgentConfig.restartMs = System.currentTimeMillis();
            }
        }
    }

    /**
     * Requires a context from setContext; apply() writes asynchronously, and getPreVer reads the
     * value back on a later launch.
     */
    public static void savePreVer(int ver_code) {
        SharedPreferences prefs = getContext().getSharedPreferences("AppStartTimeInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pre_ver", ver_code);
        editor.apply();
    }

    public static int getPreVer() {
        SharedPreferences prefs = getContext().getSharedPreferences("AppStartTimeInfo", Context.MODE_PRIVATE);
        return prefs.getInt("pre_ver", -1);
    }

    /**
     * Returns 0 when the package lookup throws any exception.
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
     * Returns an empty string when the package is not found; only NameNotFoundException is caught
     * here.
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
