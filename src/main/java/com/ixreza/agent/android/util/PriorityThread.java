/*
 * Plain thread with a Java priority (1 to 10, where 5 is normal) that reports uncaught exceptions
 * to CrashHandler. Only the one-argument constructor adds the "KY_" name prefix. sleepBriefly
 * swallows interruption.
 */
package com.ixreza.agent.android.util;

import app.handler.misc.CrashHandler;

public class PriorityThread extends Thread {
    public PriorityThread(String tag) {
        this("KY_" + tag, 5);
    }

    public PriorityThread(String tag, int priority) {
        super(tag);
        this.setPriority(priority);
        this.setUncaughtExceptionHandler(CrashHandler.getInstance());
    }

    public static void sleepBriefly(int aboutMs) {
        try {
            Thread.sleep(aboutMs);
        } catch (Exception e) {
            //do nothing
        }
        return;
    }
}
