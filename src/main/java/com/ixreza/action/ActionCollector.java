package com.ixreza.action;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import com.ixreza.sdkcomm.SdkComm;
import com.ixreza.state.AppStateListener;

import app.state.AppStateMonitor;
import app.state.ScreenStateReceiver;
import app.state.TrimMemoryListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds the app's foreground state: activity actions from ActivityHandler, screen on/off/unlock
 * and UI-hidden trims go to AppStateMonitor, which tells its listeners; activity resume and pause
 * go to the registered LifecycleListeners. It also marks the modules that collect.
 */
public final class ActionCollector extends MonitorBase {
    public static List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    /**
     * True while SdkComm collects and sends outside the timed upload (exit, crash, upload API),
     * so the timed upload waits for the next interval.
     */
    public static volatile boolean collecting = false;

    public ScreenStateReceiver screenStateReceiver;
    public TrimMemoryListener trimMemoryListener;

    public ActionCollector(AgentController controller) {
        super(controller);
    }

    public final void start() {
        Context context = agent.getContext();
        if (running || context == null) {
            return;
        }
        screenStateReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(screenStateReceiver, filter);
        trimMemoryListener = new TrimMemoryListener();
        context.registerComponentCallbacks(trimMemoryListener);
        running = true;
    }

    public final void stop() {
        Context context = agent.getContext();
        if (!running || context == null) {
            return;
        }
        running = false;
        try {
            context.unregisterReceiver(screenStateReceiver);
        } catch (IllegalArgumentException e) {
            logger.exception("unregister screen receiver", e);
        }
        context.unregisterComponentCallbacks(trimMemoryListener);
    }

    public static boolean isCollecting() {
        return collecting;
    }

    public static boolean isDisabled() {
        return !AgentConfig.getInstance().getDataCollectEnabled();
    }

    // Starts SdkComm: it asks the collector for the config.
    public static void startCollecting(SdkComm sdkComm) {
        sdkComm.running = true;
        sdkComm.startConfig();
    }

    public static void stopCollecting(MonitorBase module) {
        module.running = false;
    }

    public static void register(LifecycleListener listener) {
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public static void unregister(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public static void addListener(AppStateListener listener) {
        AppStateMonitor.getInstance().addListener(listener);
    }

    public static void removeListener(AppStateListener listener) {
        AppStateMonitor.getInstance().removeListener(listener);
    }

    // An activity resumed.
    public static void startAction(String activityName) {
        AppStateMonitor.getInstance().onActivityVisible(activityName);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onResume();
        }
    }

    // An activity paused.
    public static void addAction(String activityName) {
        AppStateMonitor.getInstance().onActivityHidden(activityName);
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPause();
        }
    }

    // An activity stopped.
    public static void flush() {
        AppStateMonitor.getInstance().onActivityStopped();
    }
}
