/*
 * Looper thread whose name gets a "KY_" prefix; the one-argument form uses priority 5.
 */
package com.ixreza.agent.android.util;

public final class KyLooperThread extends LooperThread {
    public KyLooperThread(String tag) {
        this(tag, 5);
    }

    public KyLooperThread(String tag, int priority) {
        super("KY_" + tag, priority);
    }
}
