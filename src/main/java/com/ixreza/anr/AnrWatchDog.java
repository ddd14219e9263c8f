/*
 * Background thread that detects a stalled main thread. Each cycle it reads tickCounter, posts
 * tickTask to the main looper, sleeps timeoutMillis and treats an unchanged counter as an ANR. The
 * check relies on tickTask changing tickCounter when the main thread runs it. On a stall it
 * captures an AnrError, passes it to the listener once and ends. An interruption goes to the
 * delegate and also ends the thread.
 */
package com.ixreza.anr;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.ixreza.agent.android.util.PriorityThread;
import com.ixreza.log.Log2;

import anr.CounterResetTask;
import anr.InterruptedLogger;
import anr.ThrowingErrorHandler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ANR watch dog
 */
public final class AnrWatchDog extends PriorityThread {
    /**
     * Default listener
     */
    public static final AnrListener defaultListener = new ThrowingErrorHandler();
    /**
     * default delegate
     */
    public static final WatchDogDelegate defaultDelegate = new InterruptedLogger();
    /**
     * ANR Listener
     */
    public AnrListener listener = defaultListener;
    /**
     * Delegate
     */
    public WatchDogDelegate delegate = defaultDelegate;
    /**
     * The main thread handler to post the tick task
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Length of each sleep between posting the tick and checking it; 5000 by default.
     */
    public final int timeoutMillis;
    public boolean paused = false;
    /**
     * Tick counter, compared before and after each timeout
     */
    public AtomicInteger tickCounter = new AtomicInteger(0);
    /**
     * request stop
     */
    public AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Task posted to the main thread on every check
     */
    public final Runnable tickTask = new CounterResetTask(this);

    public AnrWatchDog() {
        this(5000);
    }

    public static AtomicInteger getTickCounter(AnrWatchDog watchDog) {
        return watchDog.tickCounter;
    }

    public AnrWatchDog(int timeoutMillis) {
        super("AnrWatchDog");
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        int lastTick = -1;
        // The stop flag is checked only here, so requestStop takes effect after the current sleep,
        // and a stall found at that point is still reported.
        while (!(stopRequested.get() || isInterrupted())) {
            int lastTickCount = tickCounter.get();
            mainHandler.post(tickTask);
            try {
                Thread.sleep(timeoutMillis);
            } catch (InterruptedException e) {
                delegate.onInterrupted(e);
                return;
            }
            if (tickCounter.get() == lastTickCount) {
                // With a debugger attached the stall is skipped and the loop goes on; lastTick
                // limits the warning to once per unchanged counter value.
                if (Debug.isDebuggerConnected()) {
                    if (tickCounter.get() != lastTick) {
                        Log2.getLogger().warn("An ANR was detected but ignored because the debugger is connected (you can prevent this with setIgnoreDebugger(true))");
                    }
                    lastTick = tickCounter.get();
                    continue;
                }
                AnrError anrError = AnrError.capture();
                listener.onAnr(anrError);
                return;
            }
        }
    }


    public final AnrWatchDog setListener(AnrListener listener) {
        this.listener = listener;
        return this;
    }


    public final void requestStop() {
        stopRequested.compareAndSet(false, true);
    }
}
