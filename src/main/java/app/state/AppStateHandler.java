/*
 * Handler that turns message code 1 into a foreground-state report: it logs the monitor's current
 * state and passes that state to the monitor's listener notification. Because the state is read
 * when the message is delivered, a delayed message reports the state at that moment, not the state
 * when it was posted.
 */
package app.state;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class AppStateHandler extends Handler {

    public AppStateMonitor monitor;

    /**
     * The byte argument is ignored; this overload only delegates.
     */
    public AppStateHandler(AppStateMonitor monitor, Looper looper, byte unused) {
        this(monitor, looper);
    }

    public AppStateHandler(AppStateMonitor monitor, Looper looper) {
        super(looper);
        this.monitor = monitor;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                AppStateMonitor.getLogger().warn(AppStateMonitor.getTag() + " App just changed foreground state to: " + AppStateMonitor.getForegroundState(monitor));
                AppStateMonitor.notifyStateChange(monitor, AppStateMonitor.getForegroundState(monitor));
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
