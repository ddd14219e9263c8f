/*
 * Holds one eagerly created monitor, built through its byte-argument constructor, and hands it to
 * every caller.
 */
package app.activity;

import com.ixreza.activity.ActivityHandler;

final public class ActivityMonitorHolder {

    public static final ActivityHandler INSTANCE = new ActivityHandler((byte) 0);

    public static ActivityHandler getInstance() {
        return INSTANCE;
    }
}
