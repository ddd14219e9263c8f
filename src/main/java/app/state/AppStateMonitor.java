/*
 * Tracks whether the app is in the foreground from activity visibility, screen-off, unlock and
 * UI-hidden events. Each event updates a weak reference to the visible activity name, and
 * updateForegroundState derives the state from it and posts message 1 to a main-Looper handler,
 * which later calls notifyStateChange. A move to the background waits 30 seconds unless screen-off
 * or UI-hidden caused it. A change that arrives while a report is pending cancels that report.
 * isInForeground answers from the reported state.
 */
package app.state;

import android.os.Looper;

import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;
import com.ixreza.state.ForegroundState;
import com.ixreza.state.AppStateListener;
import com.ixreza.useraction.UserActionTracker;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppStateMonitor {

    public static final String TAG = "b";
    public static final Logger LOG = Log2.getLogger();
    /**
     * Null, or a cleared reference, means nothing is visible, which updateForegroundState reads as
     * background.
     */
    public Reference<String> visibleActivity;
    public ForegroundState currentState = ForegroundState.IN_FOREGROUND;
    /**
     * Last state delivered to listeners; it starts at foreground.
     */
    public ForegroundState reportedState = currentState;
    public List<AppStateListener> listeners = new CopyOnWriteArrayList<AppStateListener>();
    public AppStateHandler handler = new AppStateHandler(this, Looper.getMainLooper(), (byte) 0);

    // 可见Activity计数，以及全部Activity停止时的时间
    public long activeActivityCount = 0;
    /**
     * Wall-clock time when the visible-activity count last fell to zero; reset to 0 when the count
     * rises back to 1.
     */
    public long backgroundSinceMs = 0;

    /**
     * Example: with backgroundSinceMs at 1000 and the clock at 4000, this returns 3000; a zero
     * timestamp returns 0.
     */
    public final long getBackgroundDurationMs() {
        if (backgroundSinceMs == 0) {
            return 0;
        } else {
            return System.currentTimeMillis() - backgroundSinceMs;
        }
    }

    public static AppStateMonitor getInstance() {
        return AppStateMonitorHolder.INSTANCE;
    }

    public AppStateMonitor(byte unused) {
        this();
    }

    public AppStateMonitor() {
        Log2.getLogger().info("Application state monitor has started");
    }

    public static ForegroundState getForegroundState(AppStateMonitor monitor) {
        return monitor.currentState;
    }

    public static String getTag() {
        return TAG;
    }

    public static Logger getLogger() {
        return LOG;
    }

    //灭屏或UI隐藏时立即通知 isDelayed=false，其余情况延迟通知 isDelayed=true
    public final void onActivityHidden(String activity) {
        if (activity == null) {
            return;
        }
        LOG.info("onActivityNotVisible activity:" + activity);
        boolean isDelayed = true;
        // Screen-off and UI-hidden drop whatever activity is visible. Any other name clears the
        // reference only if it matches the visible one, so a late hide of a previous activity
        // after the next became visible leaves the app in the foreground.
        if (activity.equals(ACTION_SCREEN_OFF) || activity.equals(TRIM_MEMORY_UI_HIDDEN)) {
            isDelayed = false;
            if (visibleActivity != null) {
                visibleActivity.clear();
                visibleActivity = null;
            }
        } else if (visibleActivity != null && activity.equals(visibleActivity.get())) {
            visibleActivity.clear();
            visibleActivity = null;
        }

        updateForegroundState(isDelayed);
    }

    /**
     * Returns true when the derived state differs from the previous one. If a message 1 is already
     * pending, it is removed and nothing is posted; for example, leaving and coming back within 30
     * seconds reports nothing. Otherwise a delayed move to the background waits 30000 ms, and
     * every other change is posted at once.
     */
    public final boolean updateForegroundState(boolean isDelayed) {
        ForegroundState previousState = currentState;
        currentState = (visibleActivity != null) && visibleActivity.get() != null ?
                ForegroundState.IN_FOREGROUND :
                ForegroundState.NOT_IN_FOREGROUND;
        if (currentState != previousState) {
            if (handler.hasMessages(1)) {
                LOG.warn(TAG + " Validation Failed: Throwing out app foreground state change notification");
                handler.removeMessages(1);
            } else {
                if (currentState != ForegroundState.IN_FOREGROUND && isDelayed) {
                    handler.sendEmptyMessageDelayed(1, 30000); // wait 30 second before telling listeners about state change
                } else {
                    handler.sendEmptyMessage(1);
                }
            }

            return true;
        }
        return false;
    }

    public final void onActivityStopped() {
        activeActivityCount--;

        if (activeActivityCount == 0) {
            backgroundSinceMs = System.currentTimeMillis();
        }
    }

    protected static final String ACTION_SCREEN_OFF = "ACTION_SCREEN_OFF";
    protected static final String ACTION_USER_PRESENT = "ACTION_USER_PRESENT";
    protected static final String TRIM_MEMORY_UI_HIDDEN = "TRIM_MEMORY_UI_HIDDEN";

    /**
     * The unlock marker is not counted. The visible reference is replaced with this name and the
     * change is posted; a move to the foreground is never delayed.
     */
    public final void onActivityVisible(String activity) {
        // the unlock starts no activity, so no onActivityStopped will match it
        if (!ACTION_USER_PRESENT.equals(activity)) {
            activeActivityCount++;
        }
        if (activeActivityCount == 1) {
            backgroundSinceMs = 0;
        }
        if (this.visibleActivity != null) {
            this.visibleActivity.clear();
        }
        this.visibleActivity = new WeakReference<String>(activity);
        updateForegroundState(true);
    }

    /**
     * Can lag currentState by up to 30 seconds while a background report is pending.
     */
    public final Boolean isInForeground() {
        return reportedState == ForegroundState.IN_FOREGROUND;
    }


    public final void addListener(AppStateListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }


    public final void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * A move to the background also sets the global backgrounded flag, and sets launchInterrupted
     * if a first launch or a cold start is still pending. Logging and action recording happen
     * before the listeners are called.
     */
    public static void notifyStateChange(AppStateMonitor monitor, ForegroundState state) {
        synchronized (monitor.listeners) {

            boolean transitionedToForeground = state.equals(ForegroundState.IN_FOREGROUND);
            if (transitionedToForeground) {
                LOG.info("Application appears to have gone to the foreground");
                UserActionTracker.getInstance().recordAction("Application appears to have gone to the foreground");
                monitor.reportedState = ForegroundState.IN_FOREGROUND;
            } else {
                LOG.info("Application appears to have gone to the background");
                UserActionTracker.getInstance().recordAction("Application appears to have gone to the background");
                monitor.reportedState = ForegroundState.NOT_IN_FOREGROUND;
                AgentConfig.backgrounded = true;
                if (AgentConfig.getInstance().getFirstLaunch() || AgentConfig.getInstance().getColdStartPending()) {
                    AgentConfig.launchInterrupted = true;
                }
            }

            for (AppStateListener listener : monitor.listeners) {
                if (transitionedToForeground) {
                    listener.applicationForegrounded();
                } else {
                    listener.applicationBackgrounded();
                }
            }
        }
    }
}
