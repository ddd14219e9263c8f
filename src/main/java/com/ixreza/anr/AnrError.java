/*
 * Captures a stack snapshot of each live thread other than the caller, plus the main thread, in a
 * TreeMap ordered by a comparator built around the main thread. The snapshots are chained as the
 * cause of an Error that has no stack trace of its own.
 */
package com.ixreza.anr;

import android.os.Looper;

import anr.SnapshotThrowable;
import anr.StackSnapshot;
import anr.ThreadOrderComparator;

import java.util.Map;
import java.util.TreeMap;

/**
 * stack anr error
 */
public final class AnrError extends Error {
    public static AnrError capture() {
        final Thread mainThread = Looper.getMainLooper().getThread();
        final Map<Thread, StackTraceElement[]> traces = new TreeMap<Thread, StackTraceElement[]>(new ThreadOrderComparator(mainThread));

        final Thread currentThread = Thread.currentThread();
        final Map<Thread, StackTraceElement[]> realTraces = Thread.getAllStackTraces();

        for (final Map.Entry<Thread, StackTraceElement[]> entry : realTraces.entrySet()) {
            if (currentThread != entry.getKey()) { // Omit this thread
                traces.put(entry.getKey(), entry.getValue());
            }
        }

        // The current thread is skipped above, so the main thread is added back here when capture
        // runs on it or when getAllStackTraces did not list it.
        if (!traces.containsKey(mainThread))
            traces.put(mainThread, mainThread.getStackTrace());

        SnapshotThrowable cause = null;

        for (final Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            final Thread t = entry.getKey();
            // Each label reads like "\"main\" prio=5 tid=1 RUNNABLE", with " daemon" after the
            // name for daemon threads. Each new throwable receives the one built before it, so the
            // last thread in map order ends up outermost.
            cause = new SnapshotThrowable(
                    new StackSnapshot(
                            (t == null) ? "unkown thread" :
                                    new StringBuilder().append("\"" + t.getName() + "\"")
                                            .append(t.isDaemon() ? " daemon" : "")
                                            .append(" prio=" + t.getPriority())
                                            .append(" tid=" + t.getId())
                                            .append(" " + t.getState()).toString(),
                            entry.getValue()),
                    cause);
        }

        return new AnrError(cause);
    }

    public AnrError(SnapshotThrowable cause) {
        super("Application Not Responding", cause);
    }

    /**
     * Throwable's constructor calls this, so the override runs inside super(...) and the error
     * gets no frames of its own.
     */
    @Override
    public final Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
