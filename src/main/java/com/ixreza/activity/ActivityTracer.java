package com.ixreza.activity;

import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;

import java.util.List;

/**
 * The agent's activity module. The static markers, called through ActivityInfo from the app's
 * activities, hand each lifecycle point to the ActivityHandler singleton; start() gives that
 * handler the controller and starts its worker thread, without which the resume and pause
 * records are never written.
 */
public final class ActivityTracer extends MonitorBase {
    /**
     * Read through AgentController.isActivityMonitorEnabled; pause records are sent only while set.
     */
    public boolean enabled = false;

    public ActivityTracer(AgentController controller) {
        super(controller);
    }

    public final void start() {
        ActivityHandler.initInstance(agent).startHandler();
        running = true;
        enabled = true;
    }

    // onCreate begins
    public static void startTraceActivity(String name) {
        ActivityHandler.getInstance().recordActivityCreate(name);
    }

    // onCreate ends
    public static void endTraceActivity(String name) {
        ActivityHandler.getInstance().recordActivityCreateEnd(name);
    }

    // A fragment is marked like an activity.
    public static void startTraceFragment(String name) {
        ActivityHandler.getInstance().recordActivityCreate(name);
    }

    public static void endTraceFragment(String name) {
        ActivityHandler.getInstance().recordActivityCreateEnd(name);
    }

    // onStart begins
    public static void onStartTrace(String name) {
        ActivityHandler.getInstance().recordActivityStart(name);
    }

    // onStart ends
    public static void endStartTrace(String name) {
        ActivityHandler.getInstance().recordActivityStartEnd(name);
    }

    // onResume begins
    public static void onResumeTrace(String name) {
        ActivityHandler.getInstance().recordActivityResume(name);
    }

    // onResume ends: the load time of the activity is taken here.
    public static void endResumeTrace(String name) {
        ActivityHandler.getInstance().reportActivityDuration(name);
    }

    public static void onReStartTrace() {
        ActivityHandler.getInstance().recordResumeTime();
    }

    // onCreateView begins
    public static void startCreateFragment(String name) {
        ActivityHandler.getInstance().recordActivityCreateView(name);
    }

    // onCreateView ends
    public static void endCreateFragment(String name) {
        ActivityHandler.getInstance().recordActivityCreateViewEnd(name);
    }

    // The activity comes to the foreground: its record starts.
    public static void resumeActivity(String name, String preName) {
        ActivityHandler.getInstance().resumeActivity(name, preName);
    }

    // The activity pauses: its record ends and is handed to the upload.
    public static void pauseActivity(String name) {
        ActivityHandler.getInstance().sendPausedMessage(name);
    }

    public static void finishActivity(String name) {
        ActivityHandler.getInstance().recordAction(name);
    }

    public static void stopActivity() {
        ActivityHandler.getInstance().flushActions();
    }

    /**
     * Microseconds, on the AgentConfig.toUptimeMicros clock, at which the current activity
     * resumed; user actions are timed from it.
     */
    public static long getStartTime() {
        return ActivityHandler.getInstance().getActivityResumeUs();
    }

    /**
     * The activity records ("<µs>@<name>[@<actions>]") that led up to a crash or a report. The
     * records carry their own times, so the time given is not needed to build them.
     */
    public static List<String> getCrashTrail(long timeUs) {
        return ActivityHandler.getInstance().getActivityRecords();
    }
}
