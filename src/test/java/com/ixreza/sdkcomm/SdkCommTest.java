package com.ixreza.sdkcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.ixreza.agent.android.AgentHost;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentState;
import com.ixreza.reduction.ConfigReduction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import collector.CollectorServer;

/**
 * The collector's config answer and the upload answers, against the local collector, with the
 * agent's SdkComm driven directly (no handler thread).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkCommTest {
    private AgentHost host;
    private CollectorServer collector;
    private SdkComm sdkComm;

    @Before
    public void setUp() throws Exception {
        host = new AgentHost();
        collector = host.collector;
        AgentConfig config = AgentConfig.getInstance();
        config.setConfigUrl(collector.configUrl());
        config.loadConfig();
        config.setDataCollectEnabled(true);
        sdkComm = host.sdkComm();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void configAnswerIsAppliedAndKeptForTheNextLaunches() {
        collector.config.put("ui", 7);
        collector.config.put("to", 3000);
        collector.config.put("rl", 100);
        collector.config.put("rlt", 60);
        collector.config.put("ckt", 3600);
        collector.config.put("crs", false);
        collector.config.put("acs", true);
        sdkComm.requestConfig();

        assertTrue(sdkComm.isUploadEnabled());
        assertEquals(7000L, sdkComm.getUploadIntervalMs());
        assertEquals(3000, AgentConfig.getInstance().getTimeoutMs());
        assertFalse(AgentConfig.getInstance().getCrashReportEnabled());
        Application app = host.app();
        SharedPreferences prefs = app.getSharedPreferences("configuration", 0);
        assertEquals(100, prefs.getInt("rateOfLaunch", -1));
        assertEquals(60, prefs.getInt("rateOfLaunchValidTime", -1));
        assertTrue(System.currentTimeMillis() - prefs.getLong("startTime", 0) < 60000);
        assertEquals(3600, app.getSharedPreferences("CrashKeepTime", 0).getInt("crashKeepTime", -1));
        AgentConfig nextRun = new AgentConfig();
        nextRun.loadConfig();
        assertFalse(nextRun.getCrashReportEnabled());
        assertTrue(nextRun.getActivityReportEnabled());
        assertTrue(ConfigReduction.isAllowed(app));
    }

    @Test
    public void refusedAnswerLeavesUploadsOffAndItsReductionWindowBlocksTheNextStart() throws Exception {
        collector.configResponseCode = CollectorServer.REFUSED;
        collector.config.put("crt", 30);
        sdkComm.requestConfig();

        assertTrue(sdkComm.getConfigState().isConfigured());
        assertEquals(-1, sdkComm.getUploadState());
        assertFalse(sdkComm.isUploadEnabled());
        assertFalse(SdkComm.isConfigNeeded(host.app()));

        AgentConfig.getInstance().setDataCollectEnabled(false);
        host.writeSettings("");
        host.start();
        assertEquals(AgentState.INIT, host.controller().getState());
        assertTrue(ShadowLog.getLogsForTag("WiseAPMSDK-Agent").stream()
                .anyMatch(log -> log.msg.equals("IxreZa not need config,exit")));
        assertEquals(1, collector.configRequests.size());
    }

    @Test
    public void recordsStayPendingUntilTheCollectorAcceptsThem() {
        sdkComm.requestConfig();
        collector.uploadResponseCode = CollectorServer.REFUSED;
        Statistics.onEvent("retry-me", "1");
        sdkComm.setUploadType(3);
        assertTrue(collector.uploads.isEmpty());
        assertEquals(1, sdkComm.getUploadManager().getPending().size());

        collector.uploadResponseCode = CollectorServer.ACCEPTED;
        sdkComm.setUploadType(3);
        assertEquals(1, collector.uploads.size());
        assertEquals("retry-me", collector.records().get(0).getAsJsonArray("s").get(0).getAsJsonObject().get("ei").getAsString());
        assertTrue(sdkComm.getUploadManager().getPending().isEmpty());

        sdkComm.setUploadType(3);
        assertEquals(1, collector.uploads.size());
    }
}
