package agent.internal.useraction;

import com.ixreza.useraction.UserActionTracker;

public final class UserActionTrackerHolder {

    /**
     * Single shared tracker, created when this class is first loaded.
     */
    public static final UserActionTracker INSTANCE = new UserActionTracker((byte) 0);

    public static UserActionTracker getInstance() {
        return INSTANCE;
    }
}
