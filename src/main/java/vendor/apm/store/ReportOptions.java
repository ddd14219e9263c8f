package vendor.apm.store;

import com.ixreza.tracker.ActivityRecorder;

/**
 * 存放报告参数
 */
public final class ReportOptions {
    /**
     * Defaults: zero times, empty session strings, disabled; the constructor sets nothing.
     */
    public long startTime = 0L;
    public long endTime = 0L;
    public String sessionId = "";
    public String sessionName = "";
    public boolean enabled = false;

    public ReportOptions(ActivityRecorder recorder) {
    }
}
