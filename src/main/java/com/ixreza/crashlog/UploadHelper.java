package com.ixreza.crashlog;

import com.ixreza.config.AgentConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import task.BackgroundTask;

/**
 * Runs the crash log upload: after the config answer gives the log-file URL, BackgroundTask
 * flushes the queued crash logs every log upload interval.
 */
public final class UploadHelper {
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "KY_CrashLogTimer");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static ScheduledFuture<?> schedule;

    private UploadHelper() {
    }

    /**
     * Cancels the schedule of an earlier start.
     */
    public static synchronized void init() {
        if (schedule != null) {
            schedule.cancel(false);
            schedule = null;
        }
    }

    public static synchronized void start(String url) {
        CrashLogReporter.setUploadUrl(url);
        if (schedule == null) {
            long interval = AgentConfig.getInstance().getLogUploadIntervalMs();
            schedule = timer.scheduleAtFixedRate(new BackgroundTask(), 0L, interval, TimeUnit.MILLISECONDS);
        }
    }

    public static void flush() {
        CrashLogReporter.sendCrashLogs();
    }
}
