package app.activity;

import com.ixreza.activity.ActivityMonitor;

final public class ActivityMonitorHolder {

    public static final ActivityMonitor INSTANCE = new ActivityMonitor((byte) 0);

    public static ActivityMonitor getInstance() {
        return INSTANCE;
    }
}
