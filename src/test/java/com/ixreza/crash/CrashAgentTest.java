/*
 * Runs the whole agent through AgentHost and checks that Java exceptions, ANRs and native crashes
 * reach the collector inside upload records under "wc". startAgent waits until uploads are
 * enabled, then moves the clock past the store's duplicate window. awaitCrash polls the
 * collector's records until a crash with the wanted field appears or 30 s pass, and can idle the
 * main looper so the agent's timed work runs. One test swaps in an ActivityManager shadow that
 * lists this process as not responding. Another calls the ANR reader directly to check that it
 * gives up when no process is listed.
 */
package com.ixreza.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixreza.agent.android.AgentHost;
import com.ixreza.agent.android.harvest.crash.CrashTrail;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.anr.AnrReport;
import com.ixreza.net.format.NativeCrashJniUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * With the agent started as the app starts it (Android 10, local collector), each kind of crash
 * is stored and reaches the collector in an upload record's crash list "wc".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashAgentTest {
    /**
     * Created fresh for each test and closed in tearDown, so each test has its own agent and
     * collector.
     */
    private AgentHost host;

    @Before
    public void setUp() throws Exception {
        host = new AgentHost();
        host.collector.config.put("ui", 5);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void startAgent() throws Exception {
        host.writeSettings("");
        host.start();
        // Waits up to 15 s, because a crash cannot reach the collector until uploads are enabled
        // and awaitCrash would then time out.
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        // Uptime starts at 100 ms, inside the store's first five-minute duplicate window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    }

    /** The first uploaded crash whose field has the value, or null. */
    private JsonObject uploadedCrash(String field, String value) {
        // Records are scanned in the order records() returns them, so when several crashes match,
        // the first one found wins.
        for (JsonObject record : host.collector.records()) {
            if (record.has("wc")) {
                for (JsonElement crash : record.getAsJsonArray("wc")) {
                    JsonElement found = crash.getAsJsonObject().get(field);
                    // A null value matches on the field being present at all, as the ANR test does
                    // for its "al" object; otherwise the field is read as a string and compared
                    // exactly.
                    if (found != null && (value == null || value.equals(found.getAsString()))) {
                        return crash.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    private JsonObject awaitCrash(String field, String value, boolean idle) throws InterruptedException {
        // The loop ends on a match or at this 30 s wall-clock deadline, and the assertNotNull
        // below then names the field that never arrived.
        long end = System.currentTimeMillis() + 30_000L;
        JsonObject crash;
        while ((crash = uploadedCrash(field, value)) == null && System.currentTimeMillis() < end) {
            if (idle) {
                // Each turn advances the looper by 500 ms so the agent's timed uploads run, and
                // the 100 ms sleep gives its background threads time to work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            Thread.sleep(100);
        }
        assertNotNull(field + " not uploaded", crash);
        return crash;
    }

    @Test
    public void uncaughtExceptionIsUploadedWithItsTrailAndPassedOn() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the agent starts, so it is the handler the agent passes the exception
        // on to, which the assertSame below checks.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.set(e));
        try {
            startAgent();
            TextView ok = new TextView(host.app());
            ok.setText("OK");
            // Records a click on a view that reads "OK", which the test later expects to find in
            // the uploaded crash's "as" field.
            CrashTrail.getInstance().onClickEventEnter(ok, host.app());

            IllegalStateException boom = new IllegalStateException("boom", new IOException("disk full"));
            Thread worker = new Thread(() -> {
                throw boom;
            }, "worker-1");
            worker.start();
            // join returns only after the worker has died from the throw, so the
            // uncaught-exception handlers have already run by then.
            worker.join();

            assertSame(boom, passedOn.get());
            JsonObject crash = awaitCrash("en", "java.lang.IllegalStateException", true);
            // "cb" holds the cause line exactly, and the full dump in "ed" joins its lines with
            // CRLF, as the next assertion expects.
            assertEquals("Caused by: java.io.IOException: disk full", crash.get("cb").getAsString());
            assertTrue(crash.get("ed").getAsString().contains("\r\nCaused by: java.io.IOException: disk full\r\nat "));
            assertEquals("worker-1", crash.get("tn").getAsString());
            assertTrue(crash.get("as").toString(), crash.get("as").toString().contains("OK"));
            // The crash handling asks the agent to stop.
            assertTrue(host.await(() -> host.controller().isStopped(), 10000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * The system lists this process as not responding, as it does on a device once the dialog is
     * up; Robolectric lists no process by itself.
     */
    @Implements(ActivityManager.class)
    public static class ShadowNotRespondingActivityManager extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // The single entry has the NOT_RESPONDING condition and this process's own pid, so it
            // matches the app that is running.
            ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
            info.condition = ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
            info.pid = android.os.Process.myPid();
            info.shortMsg = "ANR";
            info.longMsg = "ANR in app: Input dispatching timed out";
            return Collections.singletonList(info);
        }
    }

    @Test
    @Config(shadows = ShadowNotRespondingActivityManager.class)
    public void blockedMainThreadIsUploadedAsAnr() throws Exception {
        startAgent();
        // From here the main looper is not idled, so the watchdog's tick stays queued.
        JsonObject anr = awaitCrash("al", null, false).getAsJsonObject("al");
        // "am" carries the shadow entry's longMsg, which shows that the report was built from the
        // listed error state.
        assertEquals("ANR in app: Input dispatching timed out", anr.get("am").getAsString());
    }

    @Test
    public void aStallTheSystemNeverListsIsWaitedForOnlyAWhile() throws Exception {
        // Robolectric lists no process in an error state.
        ApmDataSender.context = host.app();
        // The reader is called directly on a new report rather than through the agent, and it gets
        // its app context from ApmDataSender.context set above.
        AnrReport report = new AnrReport();
        Thread reader = new Thread(report::readProcessErrorState);
        reader.setDaemon(true);
        reader.start();
        // The join is capped at 10 s, so a reader that waits forever fails at assertFalse instead
        // of hanging the test; anrMessage stays null because no entry was found.
        reader.join(10_000L);
        assertFalse(reader.isAlive());
        assertNull(report.anrMessage);
    }

    @Test
    public void nativeCrashTextIsUploaded() throws Exception {
        startAgent();
        // The text passed in becomes the crash: its first line is expected back as "cb", and the
        // error name is "Signal exception".
        new NativeCrashJniUtil().throwNativeCrash("SIGSEGV\n#00 pc 0000e2b4 libx.so");
        JsonObject crash = awaitCrash("en", "Signal exception", true);
        assertEquals("SIGSEGV", crash.get("cb").getAsString());
    }

    @Test
    public void leftoverTombstoneIsUploadedWhenTheNativeMonitorStartsWithoutItsLibrary() throws Exception {
        // An earlier run's config turned interaction reports on, which the native monitor needs.
        host.app().getSharedPreferences("configuration", 0).edit().putBoolean("configResponseInteract", true).commit();
        // Written before the agent starts, so the native monitor finds the file as one left behind
        // by an earlier run.
        File dir = new File(host.app().getFilesDir(), "kytombs");
        assertTrue(dir.mkdirs());
        try (Writer writer = new FileWriter(new File(dir, "1.native.crash"))) {
            writer.write("signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr --------\n"
                    + "\nbacktrace:\n#00 pc 0000e2b4 libx.so\n\n");
        }
        startAgent();
        JsonObject crash = awaitCrash("cb", "signal 6 (SIGABRT), code -6 (SI_TKILL), fault addr --------", true);
        assertEquals("Signal exception", crash.get("en").getAsString());
        // Once the tombstone is uploaded it is deleted, which leaves the directory empty.
        assertEquals(0, dir.list().length);
    }
}
