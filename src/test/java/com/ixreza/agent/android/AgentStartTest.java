/*
 * Starts the agent through IxreZa's builder on a plain Application and checks its effects through
 * the local collector, SharedPreferences, files and the controller's modules. The host is built in
 * setUp and closed in tearDown, which stops the agent and resets its singletons so one test's
 * state does not reach the next. Several tests run the agent twice or seed stored state (saved
 * exit records, a stored crash, a safe-guard flag) before start to follow the path a new process
 * takes.
 */
package com.ixreza.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.crash.CrashRecord;
import com.ixreza.crash.CrashReporter;
import com.ixreza.crash.CrashStore;
import com.ixreza.crashlog.UploadHelper;
import com.ixreza.device.AppInfo;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentState;
import com.ixreza.sdkcomm.SdkComm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import upload.ExitThread;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentStartTest {
    private AgentHost host;

    @Before
    public void setUp() throws Exception {
        host = new AgentHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void startFetchesConfigUploadsRecordsAndStops() throws Exception {
        // The collector's "ui" of 5 shows up as an upload interval of 5000 ms, checked below.
        host.collector.config.put("ui", 5);
        host.writeSettings("");
        host.start();

        assertEquals(AgentState.STARTED, host.controller().getState());
        assertTrue(host.collector.awaitConfigRequests(1, 10000));
        // "h" is the config request's header; "at" carries the application token and "sv" the SDK
        // version.
        JsonObject header = host.collector.configRequests.get(0).getAsJsonObject("h");
        assertEquals(AgentHost.TOKEN, header.get("at").getAsString());
        assertEquals("3.9.0", header.get("sv").getAsString());
        // Uploads are enabled only once the config response has been applied on the agent's
        // thread, so this waits instead of asserting at once.
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        assertEquals(5000L, host.sdkComm().getUploadIntervalMs());
        // Kept for a later start that the crash safe guard stops before any config.
        assertEquals(host.collector.uploadKey, host.app().getSharedPreferences("configuration", 0).getString("uploadKey", null));
        assertTrue(host.controller().networkModule.running && host.controller().runtimeModule.running
                && host.controller().actionCollector.running && host.sdkComm().running);

        Statistics.onEvent("login", "ok");
        // Allows several 5-second upload intervals for the event to go out.
        assertTrue(host.await(() -> host.collector.uploads.size() > 0, 20000));
        JsonObject record = host.collector.records().get(0);
        assertEquals("login", record.getAsJsonArray("s").get(0).getAsJsonObject().get("ei").getAsString());
        // Each upload carries the key the collector handed out in its config response.
        assertEquals(host.collector.uploadKey, host.collector.uploads.get(0).key);

        // The crash-log timer exists while the agent runs, so its being null after the stop is
        // caused by stopSDK.
        assertNotNull(ReflectionHelpers.getStaticField(UploadHelper.class, "schedule"));
        IxreZa.stopSDK();
        assertTrue(host.await(() -> !host.controller().agentImpl.getHandlerThread().isAlive(), 5000));
        // The crash-log timer is cancelled with the rest.
        assertNull(ReflectionHelpers.getStaticField(UploadHelper.class, "schedule"));
        assertTrue(host.controller().isStopped());
        assertFalse(host.controller().networkModule.running || host.sdkComm().running);
        // Stopping also turns data collection off in the shared AgentConfig.
        assertFalse(AgentConfig.getInstance().getDataCollectEnabled());
    }

    @Test
    public void settingsFileIsAppliedAndFileLoggerWrites() throws Exception {
        // The app's own settings file sets the token and the logging switches; logcat_debug=false
        // turns logging off (checked below) while peking_debug=true still leads to a _log.log file
        // in the sdk dir.
        host.writeSettings("token=file-token\npeking_debug=true\nrequest_response=true\nlogcat_debug=false\n");
        // One on the shared storage root, which any app with the storage permission can write, is not read.
        File shared = new File(Environment.getExternalStorageDirectory(), "ixreza/sdk");
        // mkdirs returns true only if it created the directory, so the shared file read by the
        // test is the one written here.
        assertTrue(shared.mkdirs());
        Files.write(new File(shared, "SDKConfig.properties").toPath(),
                ("config_url=" + host.collector.configUrl() + "\ntoken=shared-token\n").getBytes());
        host.start();

        assertTrue(host.collector.awaitConfigRequests(1, 10000));
        // The token from the app's own file wins over both the builder's TOKEN and the shared
        // file's token.
        assertEquals("file-token", host.collector.configRequests.get(0).getAsJsonObject("h").get("at").getAsString());
        // From the load_so=false line that writeSettings always adds.
        assertFalse(AgentConfig.getInstance().getNeedLoadSo());
        assertTrue(AgentConfig.getInstance().requestResponseLogEnabled.get());
        assertFalse(AgentConfig.getInstance().getLogEnabled());
        File[] logs = host.sdkDir().listFiles((dir, name) -> name.endsWith("_log.log"));
        // Exactly one log file, so the content check reads the agent's own log.
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IxreZa Agent startCollectors"));
    }

    @Test
    public void refusedConfigStopsTheAgent() throws Exception {
        // A config response code of 21 makes the agent stop, leave the upload state at -1 and send
        // nothing.
        host.collector.configResponseCode = 21;
        host.writeSettings("");
        host.start();

        assertTrue(host.await(() -> host.controller().isStopped(), 20000));
        assertEquals(-1, host.sdkComm().getUploadState());
        assertTrue(host.collector.uploads.isEmpty());
    }

    @Test
    public void exitSavesRecordsTheCollectorRefusedAndTheNextRunResendsThem() throws Exception {
        host.writeSettings("");
        host.start();
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        // From here on uploads are refused, so the event below is still held when the exit runs.
        host.collector.uploadResponseCode = 21;
        Statistics.onEvent("before-exit", "1");

        // Runs the exit thread synchronously on the test thread; its last upload is refused, so
        // the records go to EXIT_UPLOAD_FILE in the files dir.
        new ExitThread(host.controller(), "JVMShutDown_test").run();
        File saved = new File(host.app().getFilesDir(), SdkComm.EXIT_UPLOAD_FILE);
        assertTrue(saved.exists());
        assertTrue(host.controller().isStopped());

        host.stopAgent();
        // stopAgent then resetAgent imitate a new process, while the saved file stays in place for
        // the next start.
        host.resetAgent();
        host.collector.uploadResponseCode = 19;
        host.writeSettings("");
        host.start();
        assertTrue(host.await(() -> host.collector.uploads.size() > 0, 20000));
        assertEquals("before-exit", host.collector.records().get(0).getAsJsonArray("s").get(0).getAsJsonObject().get("ei").getAsString());
        // The file is removed once its records have gone out, which may happen just after the
        // upload is seen.
        assertTrue(host.await(() -> !saved.exists(), 5000));
    }

    @Test
    public void nextRunKeepsTheSavedRecordsOfABatchTheCollectorRefused() throws Exception {
        // 60 saved lines: a batch of 50 that the collector takes, then one of 10 that it refuses.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            lines.add("[{\"d\":[{\"cmt\":1,\"mt\":1,\"si\":\"s" + i + "\"}]}]");
        }
        File saved = new File(host.app().getFilesDir(), SdkComm.EXIT_UPLOAD_FILE);
        Files.write(saved.toPath(), lines);
        // The collector takes the first 50 uploads and refuses the rest.
        host.collector.uploadLimit = 50;
        host.writeSettings("");
        host.start();

        List<String> refused = lines.subList(50, 60);
        // Passes only when the file holds exactly the ten refused lines, in their order.
        assertTrue(host.await(() -> refused.equals(readLines(saved)), 30000));
        assertEquals(50, host.collector.uploads.size());
    }

    /**
     * Gives null when the file cannot be read, which never equals the expected list, so await
     * keeps polling instead of throwing.
     */
    private static List<String> readLines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void crashSafeGuardUploadsTheStoredCrashesWithoutConfigAndStops() throws Exception {
        CrashLogBean crash = new CrashLogBean();
        crash.mCrashId = "crash-1";
        crash.mErrorName = "java.lang.IllegalStateException";
        CrashRecord record = new CrashRecord();
        record.setCrashLog(crash);
        // The crash store keeps a crash only after five minutes of uptime.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // saveCrash returns true here only because the clock was moved past five minutes.
        assertTrue(CrashStore.getInstance().saveCrash(record));
        String version = new AppInfo(host.app(), AgentConfig.getInstance()).getAppVersion();
        // The safe-guard flag, together with the running app's version as AppInfo reports it,
        // makes the next start take the crash safe guard path.
        ActivityHandler.putSharedPreferenceBoolean(host.app(), "CrashSafeGuard", "safeGuard", true);
        ActivityHandler.putSharedPreferenceString(host.app(), "AppVersion", "version", version);
        // What the last run with a config kept: the upload addresses and the key.
        host.app().getSharedPreferences("configuration", 0).edit().putStringSet("uploadUrl",
                Collections.singleton(host.collector.baseUrl().substring("http://".length()) + "/upload"))
                .putString("uploadKey", host.collector.uploadKey).commit();
        host.writeSettings("");
        host.start();

        // On this path the agent uploads the stored crashes and then stops by itself.
        assertTrue(host.await(() -> host.controller().isStopped(), 10000));
        assertEquals(1, host.collector.uploads.size());
        // "wc" holds the crash rows, and "cg" carries the crash id set above.
        assertEquals("crash-1", host.collector.records().get(0).getAsJsonArray("wc").get(0).getAsJsonObject().get("cg").getAsString());
        assertTrue(host.collector.configRequests.isEmpty());
        // The upload clears the crash store, so nothing is loaded afterwards.
        assertEquals(null, CrashReporter.loadStoredCrashes());
    }

    @Test
    public void publicApiReachesTheAgent() throws Exception {
        host.writeSettings("");
        // Each builder value shows up in the config request's "cr" block: the app version as "av",
        // the channel as "ch" and the rym version as "rv".
        IxreZa.withApplicationToken(AgentHost.TOKEN).defineAppVersion("9.9.9").withChannelId("ch-1").setRymVersion("r-2")
                .traceProcessList(Collections.singletonList(host.app().getPackageName())).start(host.app());

        assertTrue(host.collector.awaitConfigRequests(1, 10000));
        JsonObject request = host.collector.configRequests.get(0).getAsJsonObject("cr");
        assertEquals("9.9.9", request.get("av").getAsString());
        assertEquals("ch-1", request.get("ch").getAsString());
        assertEquals("r-2", request.get("rv").getAsString());
        assertEquals("3.9.0", IxreZa.getSdkVersion());
        assertNotNull(IxreZa.getDeviceId());
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));

        Statistics.onEvent("manual", "1");
        // Called after the event is queued, with uploads enabled; the collector then receives the
        // upload.
        assertEquals(1, IxreZa.upload());
        assertTrue(host.await(() -> host.collector.uploads.size() > 0, 10000));
    }

    @Test
    public void configLockTakenAgainByItsHolderIsFreeAfterOneUnlock() {
        // Taken twice by the same thread, yet one unlock leaves it free; the finally unlock
        // releases the second hold if it is still held, so later tests are not blocked.
        AgentConfig.lockConfig();
        AgentConfig.lockConfig();
        AgentConfig.unlockConfig();
        try {
            assertFalse(AgentConfig.configLock.isLocked());
        } finally {
            AgentConfig.unlockConfig();
        }
    }

    @Test
    public void processOutsideTheTraceListDoesNotStart() throws Exception {
        host.writeSettings("");
        // The trace list names only another process, not this app's package, so start leaves the
        // agent in INIT and sends no config request.
        IxreZa.withApplicationToken(AgentHost.TOKEN).traceProcessList(Collections.singletonList("other.process")).start(host.app());

        assertEquals(AgentState.INIT, host.controller().getState());
        assertTrue(host.collector.configRequests.isEmpty());
    }
}
