package com.ixreza.exception;

import com.ixreza.crash.CrashReporter;
import com.ixreza.log.Log2;

/**
 * The process's default handler of uncaught exceptions while crash monitoring runs: each crash is
 * recorded through the reporter, then handed to the handler that was installed before.
 */
public final class ExceptionWatcher implements Thread.UncaughtExceptionHandler {
    public CrashReporter reporter;
    public Thread.UncaughtExceptionHandler previousHandler;

    public final void setReporter(CrashReporter reporter) {
        this.reporter = reporter;
    }

    public final void start() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second start keeps the first previous handler instead of chaining to itself.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Puts the previous handler back, unless another handler was installed over this one.
     */
    public final void stop() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            previousHandler = null;
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler previous = previousHandler;
        try {
            if (reporter != null) {
                reporter.setThreadId(thread.getId());
                reporter.setThreadName(thread.getName());
                JavaCrashInfo crashInfo = new JavaCrashInfo(throwable);
                crashInfo.setCrashLog(reporter.buildJavaCrashLog(crashInfo));
                reporter.handleCrash(crashInfo);
            }
        } catch (Throwable e) {
            Log2.getLogger().exception("record uncaught exception failed", e);
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
