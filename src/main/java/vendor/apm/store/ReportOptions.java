package vendor.apm.store;

import com.ixreza.tracker.ActivityRecorder;

/**
 * 存放报告参数
 */
public final class ReportOptions {
    /**
     * Defaults: zero times, empty activity strings, not reported; the constructor sets nothing.
     */
    public long startTime = 0L;
    public long endTime = 0L;
    public String activityId = "";
    public String activityName = "";
    public boolean reported = false;

    public ReportOptions(ActivityRecorder recorder) {
    }
}
