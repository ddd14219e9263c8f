/*
 * Runs a ResultProvider on its own thread and waits up to a timeout for it. run stores the result
 * and then counts down the latch; runWithTimeout starts the thread and waits on that latch.
 * getResult may still be null if the wait timed out first.
 */
package com.ixreza.agent.android.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TimedResultTask extends PriorityThread {
    public CountDownLatch latch;
    public ResultProvider provider;
    public int timeout; // timeout MS
    public Object result; //result returned by provider.

    public TimedResultTask(int timeoutMs, ResultProvider provider) {
        this(timeoutMs, provider, (byte) 0);
    }

    public TimedResultTask(int timeoutMs, ResultProvider provider, byte unused) {
        // Uses tag "CDL", which becomes the thread name "KY_CDL", and a fresh latch with a count
        // of one.
        this(timeoutMs, "CDL", provider, new CountDownLatch(1));
    }

    public TimedResultTask(int timeoutMs, String tag, ResultProvider provider , CountDownLatch latch) {
        super(tag);
        this.latch = latch;
        this.provider = provider;
        // A timeout of zero or less falls back to 500 ms.
        timeout = 500; //ms
        if (timeoutMs > 0) {
            timeout = timeoutMs;
        }
        result = null;
    }

    public final void runWithTimeout() {
        try {
            this.start();
            // A missing latch, or one already counted down (for example a shared latch), returns
            // right after start without waiting.
            if (latch == null || latch.getCount() < 1) {
                return;
            }

            // The return value is ignored, so a timeout and a finished task look the same to the
            // caller, who must check getResult.
            latch.await(timeout, TimeUnit.MILLISECONDS);

        } catch(Throwable th) {
            th.printStackTrace();
            if (th instanceof InterruptedException) {
                // Restores the interrupt flag that await cleared, so the caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    public final Object getResult() {
        return result;
    }

    @Override
    public final void run() {
        // The result is set before the countdown, so a waiter released by the latch sees the
        // provider's value.
        if (provider != null) {
            result = provider.provide();
        }
        if (latch != null) {
            latch.countDown();
        }
    }
}
