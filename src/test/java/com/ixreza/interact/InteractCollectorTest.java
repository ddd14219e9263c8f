package com.ixreza.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.InteractResultBean;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixreza.agent.android.util.KyLooperThread;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.device.AppInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.interact.InteractHolder;
import app.interact.InteractManager;
import fps.FpsBean;
import fps.FpsMonitor;
import upload.ManagerHolder;

/**
 * Method tracing and CPU/memory sampling as the agent starts them (InteractCollector.startCollecting):
 * an activity's lifecycle marks (the calls MainActivity makes through ActivityInfo) and an
 * instrumented JSON call become methods, threads and samples of the activity's interaction result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InteractCollectorTest {
    private static final String MAIN = "cn.com.telberio.smartcity.haolvshi.activity.MainActivity";
    private final AgentController controller = ManagerHolder.getInstance();
    private final AgentConfig config = AgentConfig.getInstance();
    private final InteractCollector collector = controller.getInteractCollector();
    private long startUptimeMs;

    @Before
    public void startAsTheAgentDoes() {
        InteractManager manager = InteractHolder.getInstance();
        if (manager.stopped) {
            // A stopped agent's worker does not come back in the same process: start from a new one.
            manager.stopped = false;
            manager.handler = null;
            manager.handlerThread = new KyLooperThread("InteractWorker");
            collector.running = false;
        }
        // The clock starts over in each test; a start left from another would shift this one's.
        manager.lastMethod = null;
        Application app = RuntimeEnvironment.getApplication();
        startUptimeMs = config.getStartUptimeMs();
        // The agent started a second ago: methods before its start are not reported.
        config.setStartUptimeMs(SystemClock.uptimeMillis() - 1000);
        controller.context = app;
        controller.config = config;
        controller.appInfo = new AppInfo(app, config);
        config.setDataCollectEnabled(true);
        config.setInteractReportEnabled(true);
        collector.startCollecting();
    }

    @After
    public void restore() {
        collector.applicationBackgrounded();
        InteractHolder.getInstance().drainCompleted();
        InteractHolder.getInstance().pendingMethods.clear();
        InteractHolder.getInstance().getSamples().clear();
        FpsMonitor.getInstance().queue.clear();
        config.setInteractReportEnabled(false);
        config.setDataCollectEnabled(false);
        config.setStartUptimeMs(startUptimeMs);
        controller.appInfo = null;
        controller.config = null;
        controller.context = null;
        ActivityHandler.getInstance().clearActivityRecords();
        ActivityHandler.getInstance().activityName = "Launcher";
    }

    @Test
    public void anActivitysMethodsThreadsAndSamplesMakeItsInteractionResult() throws Exception {
        long startUs = AgentConfig.getUptimeMicros();
        ActivityInfo.startTraceActivity(MAIN);
        String body = JSONObjectInstrumentation.toString(new JSONObject().put("model", "robolectric"));
        ActivityInfo.endTraceActivity(MAIN);
        SystemClock.sleep(120);
        long endUs = AgentConfig.getUptimeMicros();
        assertEquals("{\"model\":\"robolectric\"}", body);
        awaitCompleted(2);
        FpsMonitor.getInstance().queue.offer(new FpsBean(startUs + 1000, 58));

        ActivityResultBean activity = new ActivityResultBean();
        activity.mStartTimeUs = startUs;
        activity.mEndTimeUs = endUs;
        InteractResultBean result = collector.buildInteractResult(activity);

        assertNotNull(result);
        assertEquals(58, result.mLagResult.get(0).mFrameCount);
        List<String> names = new ArrayList<>();
        for (MethodInfoBean method : result.mMethodInfo) {
            names.add(method.mName);
            assertTrue(method.toString(), method.mStartTimeUs >= startUs && method.mEndTimeUs > method.mStartTimeUs);
        }
        // The JSON call is traced under the activity it ran in.
        assertTrue(names.toString(), names.contains("MainActivity/onCreate") && names.contains("MainActivity/JSONObject/toString"));
        assertEquals(Thread.currentThread().getName(), result.mThreadInfo.get(0).mName);
        assertEquals(1, result.mThreadInfo.size());
        // A sample is taken at the start of each top-level method: onCreate, not the nested JSON call.
        assertEquals(1, result.mMemoryCpuInfo.size());
        for (MemoryCpuInfoBean sample : result.mMemoryCpuInfo) {
            assertTrue(sample.mAppCpu > 0 && sample.mAppMemory > 0 && sample.mStartTimeUs >= startUs);
        }
        assertNotNull(result.mDeviceStateInfo);
        assertNotNull(result.mAccessMode);
        assertNotNull(result.mCrashTrail);
    }

    @Test
    public void anEndRecordedRightAfterItsStartStillCompletesTheMethod() throws Exception {
        for (int i = 0; i < 20; i++) {
            JSONObjectInstrumentation.toString(new JSONObject());
        }
        awaitCompleted(20);
        assertTrue(InteractHolder.getInstance().pendingMethods.isEmpty());
    }

    // Methods are started and ended on the agent's InteractWorker thread.
    private static void awaitCompleted(int count) {
        long end = System.currentTimeMillis() + 5000;
        while (InteractHolder.getInstance().completedMethods.size() < count) {
            assertTrue("completed " + InteractHolder.getInstance().completedMethods, System.currentTimeMillis() < end);
            Thread.yield();
        }
    }
}
