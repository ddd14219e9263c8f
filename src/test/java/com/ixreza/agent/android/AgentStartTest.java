package com.ixreza.agent.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.AgentState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        host.stopAndRestore();
    }

    @Test
    public void startFetchesConfigUploadsRecordsAndStops() throws Exception {
        host.collector.config.put("ui", 5);
        host.writeSettings("");
        long t0 = System.currentTimeMillis();
        host.start();
        System.out.println("started t=" + (System.currentTimeMillis() - t0));

        assertEquals(AgentState.STARTED, host.controller().getState());
        assertTrue(host.collector.awaitConfigRequests(1, 10000));
        JsonObject header = host.collector.configRequests.get(0).getAsJsonObject("h");
        assertEquals(AgentHost.TOKEN, header.get("at").getAsString());
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        assertEquals(5000L, host.sdkComm().getUploadIntervalMs());
        System.out.println("configured t=" + (System.currentTimeMillis() - t0));

        Statistics.onEvent("login", "ok");
        assertTrue(host.await(() -> host.collector.uploads.size() > 0, 20000));
        JsonObject record = host.collector.records().get(0);
        System.out.println("RECORD " + record + " t=" + (System.currentTimeMillis() - t0));
        assertEquals("login", record.getAsJsonArray("s").get(0).getAsJsonObject().get("ei").getAsString());

        IxreZa.stopSDK();
        assertTrue(host.await(() -> host.controller().isStopped(), 5000));
        System.out.println("stopped t=" + (System.currentTimeMillis() - t0));
        assertTrue(host.await(() -> !host.controller().agentImpl.getHandlerThread().isAlive(), 5000));
        System.out.println("ended t=" + (System.currentTimeMillis() - t0));
    }
}
