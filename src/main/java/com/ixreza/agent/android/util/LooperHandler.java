/*
 * Handler tied to a Looper supplied by the caller rather than to the current thread's Looper.
 */
package com.ixreza.agent.android.util;

import android.os.Handler;
import android.os.Looper;

public class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }
}
