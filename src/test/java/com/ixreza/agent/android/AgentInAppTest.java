/*
 * Runs the real app's Application under Robolectric with lazy loading, so that HaolvshiApp is
 * created, and its onCreate starts the agent, only at the first host.app() call. Each test writes
 * the settings file before that call so the agent reads them. The first test follows the started
 * agent through its config request, one uploaded event and its stop. The second raises SDK_INT to
 * 35 before the app exists and checks that the agent refuses to start. Each test builds its own
 * host, and tearDown closes it.
 */
package com.ixreza.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;

import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.AgentState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The agent as the app starts it: HaolvshiApp.onCreate on an emulated Android 10 device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HaolvshiApp.class)
@LazyApplication(LazyLoad.ON)
public class AgentInAppTest {
    private AgentHost host;

    @After
    public void tearDown() throws Exception {
        // Stops the agent, puts its singletons back, closes the collector and restores SDK_INT, so
        // the next test starts as in a new process.
        host.close();
    }

    @Test
    public void haolvshiAppStartsTheAgentWhichReportsToTheCollector() throws Exception {
        host = new AgentHost();
        host.collector.config.put("ui", 5);
        host.writeSettings("");
        // This first app() call creates HaolvshiApp and runs its onCreate, which is what starts
        // the agent.
        assertTrue(host.app() instanceof HaolvshiApp);

        // The state is already STARTED when onCreate returns, while the config request runs on the
        // agent's thread and is awaited next.
        assertEquals(AgentState.STARTED, host.controller().getState());
        assertTrue(host.collector.awaitConfigRequests(1, 10000));
        Statistics.onEvent("in-app", "1");
        assertTrue(host.await(() -> host.collector.uploads.size() > 0, 25000));
        assertEquals("in-app", host.collector.records().get(0).getAsJsonArray("s").get(0).getAsJsonObject().get("ei").getAsString());

        IxreZa.stopSDK();
        // Waiting for the handler thread to end keeps it from running while tearDown resets the
        // singletons it uses.
        assertTrue(host.await(() -> !host.controller().agentImpl.getHandlerThread().isAlive(), 5000));
    }

    @Test
    public void onAndroid15TheAppStartsAndTheAgentSaysItIsNotSupported() throws Exception {
        host = new AgentHost();
        // Set after the host constructor, which sets 29, and before app(), so onCreate sees 35.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        host.writeSettings("");
        assertTrue(host.app() instanceof HaolvshiApp);

        assertEquals(AgentState.INIT, host.controller().getState());
        assertTrue(ShadowLog.getLogsForTag("WiseAPMSDK-Agent").stream()
                .anyMatch(log -> log.msg.equals("not support android version 35")));
        assertTrue(host.collector.configRequests.isEmpty());
    }
}
