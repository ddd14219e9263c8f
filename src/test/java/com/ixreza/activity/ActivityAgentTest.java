/*
 * Runs the whole agent inside the app's Application under Robolectric and checks what reaches the
 * fake collector after a walk through the splash, main and role screens. The test sets the
 * collector's switches, starts the app through AgentHost and waits until upload is enabled. It
 * then pauses the Choreographer, so frames come only as frames() moves the main looper clock. Each
 * screen is built, kept up for a while and paused or stopped, and awaitAgentWorker lets the
 * agent's thread catch up before the next screen. tearDown resets every singleton field the run
 * touched, so later tests in the same JVM don't inherit its state.
 */
package com.ixreza.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixreza.agent.android.AgentHost;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.device.NetworkStateInfo;
import com.ixreza.useraction.UserActionTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.state.AppStateMonitor;
import app.ui.PermissionDialogManager;
import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;
import cn.com.telberio.smartcity.haolvshi.activity.MainActivity;
import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity;
import cn.com.telberio.smartcity.haolvshi.activity.SplashActivity;
import cn.com.telberio.smartcity.haolvshiapp.R;
import com.ixreza.state.ForegroundState;
import fps.FpsMonitor;
import storage.prefs.LegalPrefs;

/**
 * The agent as HaolvshiApp starts it on an emulated Android 10 device, with the collector turning
 * activity, interaction and lag reports on: going through the app's screens sends the activities,
 * their records with the user's actions and the app's foreground switches, and the start time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HaolvshiApp.class)
@LazyApplication(LazyLoad.ON)
public class ActivityAgentTest {
    /**
     * Created by the test and closed in tearDown.
     */
    private AgentHost host;

    @After
    public void tearDown() throws Exception {
        // Stops FPS sampling before the host closes, then resets the singletons' fields by hand.
        FpsMonitor.getInstance().stop();
        host.close();
        ActivityHandler handler = ActivityHandler.getInstance();
        // Puts ActivityHandler back to its starting state: no controller, current name Launcher,
        // no records and an empty stack.
        handler.agentController = null;
        handler.activityName = "Launcher";
        handler.clearActivityRecords();
        handler.activityStack.clear();
        UserActionTracker.getInstance().clearEvents();
        AppStaticUtils.setContext(null);
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        // Drops any pending message with what 1 from the monitor's handler, then resets it to
        // foreground with no visible or active activity.
        monitor.handler.removeMessages(1);
        monitor.visibleActivity = null;
        monitor.currentState = ForegroundState.IN_FOREGROUND;
        monitor.reportedState = ForegroundState.IN_FOREGROUND;
        monitor.activeActivityCount = 0;
        FpsMonitor.getInstance().queue.clear();
        // commit rather than apply, so the preferences are empty before the next test starts.
        LegalPrefs.getPrefs().edit().clear().commit();
        PermissionDialogManager.instance = null;
        // Clears the network singleton's cached context, managers and last update time.
        NetworkStateInfo network = NetworkStateInfo.getInstance(null);
        network.lastNetworkUpdate = 0;
        network.context = null;
        network.telephonyManager = null;
        network.wifiManager = null;
    }

    @Test
    public void goingThroughTheScreensSendsActivitiesRecordsAndStartTime() throws Exception {
        host = new AgentHost();
        // Settings the fake collector serves; writeSettings writes them out before the app is
        // started.
        host.collector.config.put("ui", 5);
        host.collector.config.put("acs", true);
        host.collector.config.put("ins", true);
        host.collector.config.put("lgs", true);
        host.writeSettings("");
        // As in a new process, the agent's clock (AgentConfig.toUptimeMicros) starts now.
        AgentConfig.getInstance().setStartUptimeMs(SystemClock.uptimeMillis());
        // Starts the Application, and the agent with it.
        host.app();
        // Waits up to 15 s until the agent reports upload enabled.
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        // With FPS on, frames come as the clock passes each vsync.
        ShadowChoreographer.setPaused(true);

        // First launch: the consent is not given yet.
        LegalPrefs.getPrefs().edit().clear().commit();
        // Drops the dialog manager singleton, so the splash starts without a dialog held over.
        PermissionDialogManager.instance = null;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Accepting consent becomes an onClicked action on the splash's record.
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        // 1200 ms of frames covers the splash's one-second delay before it opens the home page.
        frames(1200);
        splash.pause().stop();
        awaitAgentWorker();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Screen-off then user-present moves the app to the background and back, which shows up as
        // two actions on the main record.
        host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        frames(600);
        host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        frames(600);
        main.pause().stop();
        awaitAgentWorker();

        ActivityController<RoleActivity> role = Robolectric.buildActivity(RoleActivity.class).setup();
        frames(1200);
        role.pause();
        // Role is only paused, and its pause is enough for the third activity result; the wait
        // allows up to 25 s.
        assertTrue(host.await(() -> activities().size() == 3, 25000));

        assertEquals(SplashActivity.class.getName() + ", " + MainActivity.class.getName() + ", "
                + RoleActivity.class.getName(), String.join(", ", activities()));
        // First launch: the first-run and cold start times, sent once with the first activity.
        List<JsonObject> records = host.collector.records();
        // aet appears on the first record, and both its ft and ct must be positive.
        JsonObject startTime = records.get(0).getAsJsonObject("aet");
        assertTrue(startTime.toString(), startTime.get("ft").getAsLong() > 0 && startTime.get("ct").getAsLong() > 0);

        // The last activity's interaction carries the records of those before it with their actions.
        JsonArray interacts = records.get(records.size() - 1).getAsJsonArray("i");
        List<String> trail = new ArrayList<>();
        // as on the last interaction lists one string per activity record in order: time@name,
        // then @@ and its actions, joined by ####.
        for (JsonElement record : interacts.get(interacts.size() - 1).getAsJsonObject().getAsJsonArray("as")) {
            trail.add(record.getAsString());
        }
        assertEquals(trail.toString(), 3, trail.size());
        // The splash record: a number, the name, then after @@ one action made of a time,
        // onClicked, the button text and further fields.
        assertTrue(trail.get(0), trail.get(0).matches("\\d+@" + SplashActivity.class.getName() + "@@\\d+\\|onClicked\\|我知道了\\|.*"));
        assertTrue(trail.get(1), trail.get(1).matches("\\d+@" + MainActivity.class.getName()
                + "@@\\d+\\|Application appears to have gone to the background\\|\\|\\|####"
                + "\\d+\\|Application appears to have gone to the foreground\\|\\|\\|"));
        // Role has no actions yet, so its record is only time@name.
        assertTrue(trail.get(2), trail.get(2).matches("\\d+@" + RoleActivity.class.getName()));
        // Each screen's interaction times its onStart too.
        List<String> methods = new ArrayList<>();
        for (JsonObject record : records) {
            for (JsonElement interact : record.getAsJsonArray("i")) {
                for (JsonElement row : interact.getAsJsonObject().getAsJsonArray("mi")) {
                    // Each mi row is an array whose third element names a method as Class/method.
                    methods.add(row.getAsJsonArray().get(2).getAsString());
                }
            }
        }
        assertTrue(methods.toString(), methods.contains("MainActivity/onStart"));
    }

    /**
     * Collects the an name of every ar entry of every record, in order; records without ar are
     * skipped.
     */
    private List<String> activities() {
        List<String> names = new ArrayList<>();
        for (JsonObject record : host.collector.records()) {
            JsonArray results = record.getAsJsonArray("ar");
            for (int i = 0; results != null && i < results.size(); i++) {
                names.add(results.get(i).getAsJsonObject().get("an").getAsString());
            }
        }
        return names;
    }

    // One vsync per 16 ms of main-looper time.
    private static void frames(long ms) {
        // For example, 1200 ms gives 75 steps of 16 ms, and each step moves the paused
        // Choreographer on by one frame.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    // Activity records are written on the agent's own thread; a user is slower than this test.
    static void awaitAgentWorker() throws InterruptedException {
        // A countdown posted behind the queued work proves that everything posted before it has
        // run; the assert fails after 10 s.
        CountDownLatch done = new CountDownLatch(1);
        ActivityHandler.getInstance().handler.post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
