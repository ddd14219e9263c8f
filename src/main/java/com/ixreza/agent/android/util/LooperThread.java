/*
 * Thread that runs an Android message loop and hands out its Looper once it is ready. run prepares
 * the Looper, publishes it under the thread's lock with notifyAll, then applies priority through
 * Process.setThreadPriority (a Linux nice value, where 0 is default and higher numbers mean lower
 * priority) and loops. getLooper returns null before start, and otherwise blocks until the Looper
 * is published or the thread dies, ignoring interrupts; quitLooper builds on it.
 */
package com.ixreza.agent.android.util;

import android.os.Looper;

public class LooperThread extends Thread {
    public Looper looper; //GuardedBy this
    public int priority = 0;
    public LooperThread(String name) {
        super(name);
    }

    public LooperThread(String name, int priority) {
        super(name);
        this.priority = priority;
    }

    public final Looper getLooper() {
        if (!isAlive()) {
            return null;
        }

        synchronized (this) {
            while (isAlive() && looper == null) {
                try {
                    wait();
                } catch(InterruptedException e) {
                    //do nothing
                }
            }
        }
        return looper;
    }

    public final boolean quitLooper() {
        Looper tempLooper = this.getLooper();
        if (tempLooper != null) {
            tempLooper.quit();
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        android.os.Process.myTid();
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
        }

        android.os.Process.setThreadPriority(priority);

        Looper.loop();
    }
}
