/*
 * Despite its name, holds one ActivityRecorder created with a zero byte argument at class
 * initialisation.
 */
package vendor.apm.store;

import com.ixreza.tracker.ActivityRecorder;

public final class ReportOptionsHolder {

    public static final ActivityRecorder INSTANCE = new ActivityRecorder((byte) 0);

    public static ActivityRecorder getInstance() {
        return INSTANCE;
    }
}
