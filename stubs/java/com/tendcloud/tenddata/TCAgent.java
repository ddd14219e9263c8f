package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's entry point (no registry serves it). It collects and sends
 * nothing: init only notes the application context, and logs when LOG_ON is set.
 */
public class TCAgent {

    public static boolean LOG_ON = true;
    public static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        if (LOG_ON) {
            Log.i("TCAgent", "init " + ctx.getPackageName());
        }
    }
}
