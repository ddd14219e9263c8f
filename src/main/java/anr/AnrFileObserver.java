/*
 * Watches a directory for files closed after writing and, when a file whose name contains "trace"
 * appears, turns it into an ANR report held on the shared AnrMonitor. The trace path and a fresh
 * AnrReport are stored on the monitor before AnrObserverCallback runs under a TimedResultTask,
 * because the callback reads both from the monitor. So the order is: set the path, set the report,
 * then run the task. A valid report stops further watching and goes to the reporter; an invalid
 * one is cleared.
 */
package anr;

import android.os.FileObserver;

import com.ixreza.agent.android.util.TimedResultTask;
import com.ixreza.anr.AnrMonitor;
import com.ixreza.anr.AnrReport;

/**
 * anr应用分析： 文件观察者，当anr文件写入完成时触发
 * <p>
 */
public final class AnrFileObserver extends FileObserver {
    /**
     * Monitor whose static accessors hold the trace path, the current report, the logger and the
     * reporter that this observer fills and reads.
     */
    public final AnrMonitor detector;

    public AnrFileObserver(AnrMonitor detector, String path, int mask) {
        // Registers for close-after-write events only, so onEvent fires once a file has been fully
        // written.
        super(path, FileObserver.CLOSE_WRITE);
        this.detector = detector;
    }

    @Override
    public final void onEvent(int event, String path) {
        // Nothing is processed once the monitor no longer has a trace observer.
        if (path == null || AnrMonitor.getTraceObserver(detector) == null) {
            return;
        }

        AnrMonitor.setTraceFilePath(detector, null);
        // The event path is relative to the watched directory, so the absolute path is rebuilt
        // under /data/anr.
        String traceFilePath = "/data/anr/" + path;
        AnrMonitor.setTraceFilePath(detector, traceFilePath);
        // 检查是否已经生成所关注的文件
        if (!traceFilePath.contains("trace")) {
            return;
        }

        // Only names containing "trace" reach this point; other written files leave just the
        // stored path behind.
        AnrMonitor.getLogger(detector).debug("A ANR has been detected by file observer");
        try {
            AnrMonitor.setCurrentReport(detector, new AnrReport());
            // Reading and parsing happen in the callback, with a limit of 4000.
            TimedResultTask task = new TimedResultTask(4000, new AnrObserverCallback(this));
            task.runWithTimeout();
            AnrMonitor.getCurrentReport(detector).found = true;
            AnrMonitor.getCurrentReport(detector).parseCulprit();
            if (AnrMonitor.getCurrentReport(detector).isInvalid()) {
                //  empty report
                AnrMonitor.setCurrentReport(detector, null);
            } else {
                // A valid report ends watching, so later trace writes do not produce further
                // reports.
                if (AnrMonitor.getTraceObserver(detector) != null) {
                    AnrMonitor.getTraceObserver(detector).stopWatching();
                }

                if (AnrMonitor.getReporter(detector) != null) {
                    // The reporter builds the crash log from the report, handles it, and then has
                    // pending actions sent at once.
                    AnrMonitor.getCurrentReport(detector).setCrashLog(AnrMonitor.getReporter(detector).buildAnrLog(AnrMonitor.getCurrentReport(detector)));
                    AnrMonitor.getReporter(detector).handleCrash(AnrMonitor.getCurrentReport(detector));
                    AnrMonitor.getReporter(detector).agent.getSdkComm().sendActionsNow();
                }
            }
        } catch (Throwable ex) {
            // Any throwable is logged here rather than thrown out of the observer's event
            // callback.
            AnrMonitor.getLogger(detector).error("handle anr in file observer error: ", ex);
        }
    }
}
