/*
 * Starts only the agent's activity tracker on a plain Application and checks the ActivityHandler
 * singleton's records and the results queued on SdkComm. startAgentParts saves two config values,
 * gives the shared controller a context, config and AppInfo, turns reporting and collection on and
 * starts the tracker. restore waits for the worker, then undoes each of those steps and empties
 * the handler, the pending uploads and the user-action events. Records are written on the agent's
 * worker thread, so the checks poll with await. The last test checks that gzipFile and gunzipBytes
 * round trip a file's bytes.
 */
package com.ixreza.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Application;
import android.os.SystemClock;

import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.device.AppInfo;
import com.ixreza.useraction.UserActionTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.com.telberio.smartcity.haolvshi.activity.MainActivity;
import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity;
import cn.com.telberio.smartcity.haolvshiapp.R;

import app.ui.PermissionDialogManager;
import upload.ManagerHolder;

/**
 * The app's activities, with the agent's activity module started as AgentController starts it,
 * leave activity records with their user actions, and each pause hands the activity to SdkComm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityTracerTest {
    private final AgentController controller = ManagerHolder.getInstance();
    private final AgentConfig config = AgentConfig.getInstance();
    private final ActivityHandler handler = ActivityHandler.getInstance();
    /**
     * Saved, so restore can put the shared config back as it found it.
     */
    private boolean activityReport;
    private long startUptimeMs;

    @Before
    public void startAgentParts() {
        Application app = RuntimeEnvironment.getApplication();
        activityReport = config.activityReportEnabled.get();
        startUptimeMs = config.getStartUptimeMs();
        // The agent started a second ago, so the activity times below are not clamped.
        config.setStartUptimeMs(SystemClock.uptimeMillis() - 1000);
        controller.context = app;
        controller.config = config;
        controller.appInfo = new AppInfo(app, config);
        config.activityReportEnabled.set(true);
        config.setDataCollectEnabled(true);
        // Started last, once the controller has its context, config and AppInfo.
        controller.getActivityTracker().start();
    }

    @After
    public void restore() throws InterruptedException {
        // Lets the worker finish writing before the fields it uses are cleared.
        ActivityAgentTest.awaitAgentWorker();
        config.setDataCollectEnabled(false);
        config.activityReportEnabled.set(activityReport);
        config.setStartUptimeMs(startUptimeMs);
        controller.getActivityTracker().enabled = false;
        controller.appInfo = null;
        controller.config = null;
        controller.context = null;
        // pending holds the results SdkComm queued during the test.
        controller.getSdkComm().pending.clear();
        handler.agentController = null;
        handler.activityName = "Launcher";
        handler.clearActivityRecords();
        handler.activityStack.clear();
        UserActionTracker.getInstance().clearEvents();
    }

    @Test
    public void activitiesLeaveRecordsAndReachTheUpload() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Resume writes a start@name record, and getActivityResumeUs returns that same start.
        await(() -> handler.activityRecords.size() == 1);
        long mainStart = handler.getActivityResumeUs();
        assertEquals(mainStart + "@" + MainActivity.class.getName(), handler.activityRecords.get(0));

        // 300 ms of main looper time before the pause, so the end time must be at least 300000
        // microseconds after the start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        main.pause();
        await(() -> controller.getSdkComm().pending.size() == 1);
        ActivityResultBean result = controller.getSdkComm().pending.get(0).mData.get(0).mActivityResult;
        assertEquals(MainActivity.class.getName(), result.mActivityName);
        assertEquals(mainStart, result.mStartTimeUs);
        assertTrue(result.mEndTimeUs >= mainStart + 300000);

        // The next activity's record turns the first one's start into its duration.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        Robolectric.buildActivity(RoleActivity.class).setup();
        await(() -> handler.activityRecords.size() == 2);
        String[] first = handler.activityRecords.get(0).split("@");
        long mainDuration = Long.parseLong(first[0]);
        assertEquals(MainActivity.class.getName(), first[1]);
        // 300 ms before the pause plus 200 ms after it gives at least 500000 microseconds.
        assertTrue(mainDuration >= 500000);
        // The second record starts where the first ends: mainStart plus mainDuration.
        assertEquals((mainStart + mainDuration) + "@" + RoleActivity.class.getName(), handler.activityRecords.get(1));
    }

    @Test
    public void aClickBecomesAnActionOfTheActivityRecord() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> handler.activityRecords.size() == 1);
        // Shows the shared dialog on main and clicks its submit button, which the tracker records
        // as an action.
        PermissionDialogManager.getInstance().showPermissionRequest(main.get(), null);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();

        main.pause();
        // The action is added to the record, after @@, only when the activity pauses.
        await(() -> handler.getActivityRecords().get(0).contains("@@"));
        String record = handler.getActivityRecords().get(0);
        // Action format: time, onClicked, the button text and a hex value, each followed by a bar.
        assertTrue(record, record.matches("\\d+@" + MainActivity.class.getName() + "@@\\d+\\|onClicked\\|我知道了\\|0x[0-9a-f]+\\|"));
        // Adding the actions to the record empties the tracker, so dumpEvents returns null.
        assertEquals(null, UserActionTracker.getInstance().dumpEvents());
    }

    @Test
    public void aPauseBeforeTheControllerIsSetIsIgnored() {
        handler.agentController = null;
        // With no controller set, the pause writes no record and throws nothing.
        ActivityHandler.onActivityPause(handler, MainActivity.class.getName(), SystemClock.uptimeMillis());
        assertEquals(0, handler.activityRecords.size());
    }

    @Test
    public void aGzippedFileComesBackByteForByte() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.bin");
        File target = new File(dir, "source.bin.gz");
        // 256 bytes with every byte value once, so any byte changed by the round trip shows.
        byte[] content = new byte[256];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        Files.write(source.toPath(), content);
        ActivityHandler.gzipFile(source.getPath(), target.getPath());
        assertArrayEquals(content, ActivityHandler.gunzipBytes(Files.readAllBytes(target.toPath())));
    }

    // The records are written on the agent's own worker thread.
    private static void await(BooleanSupplier condition) {
        // Busy-waits up to 5 s, yielding to the worker between checks.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }
}
