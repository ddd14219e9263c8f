/*
 * Fills the monitor's current report from the trace file path stored on the same monitor.
 * AnrFileObserver must set both the path and the report before this runs.
 */
package anr;

import com.ixreza.agent.android.util.ResultProvider;
import com.ixreza.anr.AnrMonitor;

/**
 * anr应用分析： 回调
 * <p>
 */
public final class AnrObserverCallback implements ResultProvider {
    public AnrFileObserver observer;

    public AnrObserverCallback(AnrFileObserver observer) {
        this.observer = observer;
    }

    /**
     * Reads the trace file, then parses the caused-by part, then reads the process error state;
     * the null return carries no result.
     */
    @Override
    public final Object provide() {
        // 解析traces文件和进程错误状态
        AnrMonitor.getCurrentReport(observer.detector).readTraceFile(AnrMonitor.getTraceFilePath(observer.detector));
        AnrMonitor.getCurrentReport(observer.detector).parseCausedBy();
        AnrMonitor.getCurrentReport(observer.detector).readProcessErrorState();
        return null;
    }
}
