package com.ixreza.reduction;

import android.content.Context;

import com.ixreza.activity.ActivityHandler;

/**
 * The config pressure-relief window: the collector can tell the agent not to ask for its config
 * again for some minutes. The end of the window is kept in the "configuration" preferences, so
 * clearing the app's data ends it.
 */
public final class ConfigReduction {
    public static final String KEY_END_TIME = "configReductionEndTime";

    public static boolean isAllowed(Context context) {
        long endTime = ActivityHandler.getSharedPreferenceLong(context, "configuration", KEY_END_TIME);
        return System.currentTimeMillis() >= endTime;
    }

    public static void startWindow(Context context, int minutes) {
        ActivityHandler.putSharedPreferenceLong(context, "configuration", KEY_END_TIME,
                System.currentTimeMillis() + minutes * 60000L);
    }
}
