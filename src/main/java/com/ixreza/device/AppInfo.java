/*
 * Gathers what the agent reports about the host app. The constructor reads the version name and
 * the declared activity names from the package manager, then lets a version set in AgentConfig
 * replace the package's one. Instance getters serve the token from the config and the device id
 * from the secure settings. The static fields are written and read from any thread: member id,
 * user info, and the current result code, sub-code and message. They are volatile, so a write is
 * seen by later readers on other threads. CPU and memory usage come from the device state that the
 * network module holds.
 */
package com.ixreza.device;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ixreza.config.AgentConfig;

import upload.ManagerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app as the agent reports it: version (defined by the app or read from the package), token,
 * activities and device id; plus what the app tells about its user (member id, user info) and
 * the current result code that traces copy.
 */
public final class AppInfo {
    /**
     * Stays empty until setMemberId is called. SdkComm.addPending attaches a custom info block
     * when this id is non-empty or when userInfo is non-null.
     */
    public static volatile String memberId = "";
    public static volatile Map<String, Object> userInfo;
    public static volatile int resultCode = 0;
    public static volatile int resultSubCode = 0;
    public static volatile String resultMessage = "";

    public Context context;
    public AgentConfig config;
    public String appVersion = "";
    public List<String> activityNames = new ArrayList<>();

    public AppInfo(Context context, AgentConfig config) {
        this.context = context;
        this.config = config;
        try {
            // With GET_ACTIVITIES the returned PackageInfo fills its activities array; without the
            // flag it would stay null and activityNames would remain empty.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            }
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    activityNames.add(activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: no version, no activities
        }
        // Runs after the package read, so a configured version wins. A null config version keeps
        // the package's versionName, or "" when the package was not found.
        if (config.getAppVersion() != null) {
            appVersion = config.getAppVersion();
        }
    }

    public final String getAppVersion() {
        return appVersion;
    }

    public final String getAppToken() {
        return config.getToken();
    }

    public final List<String> getActivityNames() {
        return activityNames;
    }

    public final String getDeviceId() {
        // Settings.Secure can return null here; it is mapped to "", so callers never get null from
        // this method.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public static int getResultSubCode() {
        return resultSubCode;
    }

    public static String getResultMessage() {
        return resultMessage;
    }

    /**
     * Reads the app CPU figure from the DeviceStateInfo that NetworkModule takes from
     * MonitorHolder, reached through the ManagerHolder singleton.
     */
    public static float getCpuUsage() {
        return ManagerHolder.getInstance().getNetworkModule().deviceStateInfo.getAppCpu(true);
    }

    public static float getMemoryUsage() {
        return ManagerHolder.getInstance().getNetworkModule().deviceStateInfo.getAppMem();
    }

    public static void setMemberId(String id) {
        memberId = id;
    }

    public static void setUserInfo(Map<String, Object> info) {
        userInfo = info;
    }
}
