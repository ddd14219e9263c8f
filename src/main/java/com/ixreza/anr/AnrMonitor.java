/*
 * Detects ANRs in one of two ways. When /data/anr/ is readable it watches that directory for
 * closed trace writes; otherwise it runs an AnrWatchDog with a 6000 ms timeout. A detected error
 * goes through handleAnr, which builds an AnrReport and drops it when invalid. For a valid report
 * it stops the watchdog and hands the report to the CrashReporter, if one was set. The static
 * accessors take the monitor explicitly, and the two static setters return the value they assign.
 */
package com.ixreza.anr;

import android.os.FileObserver;

import anr.AnrFileObserver;
import anr.ForwardingErrorHandler;

import com.ixreza.crash.CrashReporter;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.io.File;

/**
 * ANR monitor
 */
public final class AnrMonitor {
    public final Logger logger = Log2.getLogger();
    public String traceFilePath;
    public CrashReporter reporter;
    public FileObserver traceObserver;
    public AnrWatchDog watchDog;
    public AnrReport currentReport;

    public static FileObserver getTraceObserver(AnrMonitor monitor) {
        return monitor.traceObserver;
    }

    public static Logger getLogger(AnrMonitor monitor) {
        return monitor.logger;
    }

    public static String getTraceFilePath(AnrMonitor monitor) {
        return monitor.traceFilePath;
    }

    public static AnrReport getCurrentReport(AnrMonitor monitor) {
        return monitor.currentReport;
    }

    public static CrashReporter getReporter(AnrMonitor monitor) {
        return monitor.reporter;
    }

    public static AnrReport setCurrentReport(AnrMonitor monitor, AnrReport report) {
        monitor.currentReport = report;
        return report;
    }

    public static String setTraceFilePath(AnrMonitor monitor, String path) {
        monitor.traceFilePath = path;
        return path;
    }

    public final void setReporter(CrashReporter crashReporter) {
        reporter = crashReporter;
    }

    /**
     * Each detector is created only while its field is null, so repeated start() calls add no
     * second observer or watchdog. stop() nulls them so that a later start() can create them
     * again.
     */
    public final void start() {
        logger.info("ANR started...");
        try {
            File traces = new File("/data/anr/");
            if (traces.exists() && traces.canRead()) {
                logger.info("start traces file observer");
                if (traceObserver == null) {
                    traceObserver = new AnrFileObserver(this, "/data/anr/", FileObserver.CLOSE_WRITE);
                    traceObserver.startWatching();
                }
            } else {
                logger.info("start anr watch dog");
                if (watchDog == null) {
                    watchDog = new AnrWatchDog(6000);
                    watchDog.setListener(new ForwardingErrorHandler(this));
                    watchDog.start();
                }
            }
        } catch (final Throwable e) {
            // Both fields are cleared on any failure so the next start() begins from scratch.
            logger.exception("anr start error :", e);
            traceObserver = null;
            watchDog = null;
        }
    }

    public final void stop() {
        logger.info("ANR stopped...");
        if (traceObserver != null) {
            logger.info("fileObserver.stopWatching()");
            traceObserver.stopWatching();
            traceObserver = null;
        }
        stopWatchDog();
    }

    /**
     * Only asks the watchdog to stop; its thread ends when it next checks the flag, after the
     * sleep it is in.
     */
    private void stopWatchDog() {
        if (watchDog != null) {
            logger.info("stop anr watch dog");
            watchDog.requestStop();
            watchDog = null;
        }
    }

    public static void handleAnr(final AnrMonitor monitor, final AnrError anrError) {
        if (anrError == null) {
            monitor.logger.error("watch dog get null anr msg");
            return;
        }
        monitor.logger.info("A ANR has been detected by dog");
        try {
            // load blocks for up to about 5 s while it polls the system for a not-responding error
            // state.
            monitor.currentReport = new AnrReport();
            monitor.currentReport.load(anrError);
            if (monitor.currentReport.isInvalid()) {
                monitor.currentReport = null;
                return;
            }

            monitor.stopWatchDog();
            // Without a reporter the valid report stays in currentReport but is not passed on.
            if (monitor.reporter != null) {
                monitor.currentReport.setCrashLog(monitor.reporter.buildAnrLog(monitor.currentReport));
                monitor.reporter.handleCrash(monitor.currentReport);
                monitor.reporter.agent.getReportManager().flush();
            }
        } catch (final Throwable e) {
            monitor.logger.exception("handle anr in dog error: ", e);
        }
    }
}
