/*
 * Broadcast receiver that logs screen-on, screen-off, unlock and close-system-dialogs intents
 * through the collector's logger. When data collection is enabled, it also feeds screen-off and
 * unlock into the shared app state monitor as pseudo activity events.
 */
package app.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixreza.config.AgentConfig;
import com.ixreza.action.ActionCollector;

final public class ScreenStateReceiver extends BroadcastReceiver {

    public ActionCollector monitor;

    public ScreenStateReceiver(ActionCollector monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // 屏幕事件处理
        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // 亮屏
            monitor.logger.info("screen on");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 灭屏
            monitor.logger.info("screen off");
            // With collection disabled the event is logged but not forwarded, so the monitor's
            // state and activity count stay as they were.
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            AppStateMonitor.getInstance().onActivityHidden(AppStateMonitor.ACTION_SCREEN_OFF);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            // 解锁
            monitor.logger.info("screen unlock");
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            // Unlock is reported as a visible event, which can move the app back to the foreground
            // without raising the activity count.
            AppStateMonitor.getInstance().onActivityVisible(AppStateMonitor.ACTION_USER_PRESENT);
        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            monitor.logger.info(" receive Intent.ACTION_CLOSE_SYSTEM_DIALOGS");
        }
    }
}
