/*
 * Drives the agent's SdkComm directly against the local CollectorServer held by AgentHost, calling
 * requestConfig and collectAndSend on the test thread. The tests then look at what the collector
 * recorded and at the state SdkComm, AgentConfig and the saved preferences report. setUp points
 * the config URL at the collector, loads the config, enables collection and only then takes
 * sdkComm; tearDown closes the host. The last test builds a CertificateTrustManager over an
 * HttpClient that holds a configured certificate and checks which presented chains it accepts.
 */
package com.ixreza.sdkcomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.ixreza.agent.android.AgentHost;
import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentState;
import com.ixreza.http.HttpClient;
import com.ixreza.reduction.ConfigReduction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import collector.CollectorServer;
import net.selladex.CertificateTrustManager;

/**
 * The collector's config answer and the upload answers, against the local collector, with the
 * agent's SdkComm driven directly (no handler thread), and the check of the collector's certificate.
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
        // Set before loadConfig, so the loaded config asks the local collector.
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
        // The answer's keys paired with what is asserted below: ui 7 gives a 7000 ms upload
        // interval, to gives the timeout, crs turns crash reports off, rl and rlt are saved as the
        // launch-rate preferences, and ckt is saved as the crash keep time.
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
        // The start time is stamped when the answer is applied, so it falls within the last
        // minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("startTime", 0) < 60000);
        assertEquals(3600, app.getSharedPreferences("CrashKeepTime", 0).getInt("crashKeepTime", -1));
        // A new AgentConfig that loads again reads the saved answer: crash reports stay off and
        // activity reports are on.
        AgentConfig nextRun = new AgentConfig();
        nextRun.loadConfig();
        assertFalse(nextRun.getCrashReportEnabled());
        assertTrue(nextRun.getActivityReportEnabled());
        assertTrue(ConfigReduction.isAllowed(app));
    }

    @Test
    public void refusedAnswerLeavesUploadsOffAndItsReductionWindowBlocksTheNextStart() throws Exception {
        // A refused answer that also carries a crt window.
        collector.configResponseCode = CollectorServer.REFUSED;
        collector.config.put("crt", 30);
        sdkComm.requestConfig();

        // Even a refused answer marks the config as done, with upload state -1 and uploads off, so
        // no new config is needed.
        assertTrue(sdkComm.getConfigState().isConfigured());
        assertEquals(-1, sdkComm.getUploadState());
        assertFalse(sdkComm.isUploadEnabled());
        assertFalse(SdkComm.isConfigNeeded(host.app()));

        // The next start: collection off and empty settings written before host.start.
        AgentConfig.getInstance().setDataCollectEnabled(false);
        host.writeSettings("");
        host.start();
        assertEquals(AgentState.INIT, host.controller().getState());
        assertTrue(ShadowLog.getLogsForTag("WiseAPMSDK-Agent").stream()
                .anyMatch(log -> log.msg.equals("IxreZa not need config,exit")));
        // Still only the first request, so the blocked start never asked the collector again.
        assertEquals(1, collector.configRequests.size());
    }

    @Test
    public void recordsStayPendingUntilTheCollectorAcceptsThem() {
        // Configured first so that uploads are enabled.
        sdkComm.requestConfig();
        collector.uploadResponseCode = CollectorServer.REFUSED;
        Statistics.onEvent("retry-me", "1");
        // The refused upload keeps its one record pending instead of dropping it.
        sdkComm.collectAndSend(3);
        assertTrue(collector.uploads.isEmpty());
        assertEquals(1, sdkComm.getUploadManager().getPending().size());

        collector.uploadResponseCode = CollectorServer.ACCEPTED;
        sdkComm.collectAndSend(3);
        assertEquals(1, collector.uploads.size());
        // The first record's "s" array carries the event id under "ei".
        assertEquals("retry-me", collector.records().get(0).getAsJsonArray("s").get(0).getAsJsonObject().get("ei").getAsString());
        assertTrue(sdkComm.getUploadManager().getPending().isEmpty());

        // Nothing is left pending, so a further call sends nothing new.
        sdkComm.collectAndSend(3);
        assertEquals(1, collector.uploads.size());
    }

    @Test
    public void serverCertificateThatTheConfiguredOneDidNotSignIsRefused() throws Exception {
        // Two self-signed RSA certificates, valid 2020 to 2129.
        X509Certificate configured = certificate("MIICyTCCAbGgAwIBAgIIZRUN6VYGpZQwDQYJKoZIhvcNAQELBQAwEjEQMA4GA1UEAxMHYy5sb2NhbDAgFw0yMDAxMDEwMDAwMDBaGA8yMTI5MDcwODAwMDAwMFowEjEQMA4GA1UEAxMHYy5sb2NhbDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAL65x7XgLkGgsADU7Cw96s17OD8CAOhF/FJ++oepX2MMYb8BMDO3recjcmEKREEQ21YD74hdnMVnyI+YngCeO0+N2fo/hbW40HmUT3k1v9vbs7dF69haZ22KuhxwXX0MXB0x1ISeeZSl/3YXZiOHPVC0sK/Ei3hNKktSHmD/2kQnAEJfELDDW6H4A+dyWqV2qutx32LVuaOjxTt5w4mldFKrYn0z4CM58Nu9q7DiQVrze7UTC7T4QKFqg0O1fQFpK9setmuc4TLPOmnMKwq/r/w3h35GXHJgnRac38QzJX0CdwNDD71O7fKQDIWggjDSnMfIe/zi4DYkUIWPrmsfDf8CAwEAAaMhMB8wHQYDVR0OBBYEFBruTXe2cedo6fPdKy9748CsGYe4MA0GCSqGSIb3DQEBCwUAA4IBAQAHmLvnb1u++Q0tHVAoYisgBAJdNeZXWbaOxxVYdZWvR/8szxg4pFyN8J+khk9e3VyxcPU+z+f3FefXyoG9Q7kKRKhS50x59RJZ2YLTHkOPvhjf/wGA9iUq4dk7e7cNx6pLQx29VJP8EN4Dai4G/FIgewu/GAFXkYQcbQoIA7GGKyZRPWOd1ulHU2FTiVsDu5P1rpaTKISCZ1b4aL48rz/nVK1lK9vQ9ZTfpmVCRZZdZDr3qUAIAKLMH8pwxFcodLzGxmkNn9+6FHES4Amr5dfszqmKBj9VbPdD4q/oypno0bSUZoxI4YU2OBU6ycNG7YQycUwtaQ/4ioi47500abdi");
        X509Certificate other = certificate("MIICyjCCAbKgAwIBAgIJALgl4xaoI7gyMA0GCSqGSIb3DQEBCwUAMBIxEDAOBgNVBAMTB2QubG9jYWwwIBcNMjAwMTAxMDAwMDAwWhgPMjEyOTA3MDgwMDAwMDBaMBIxEDAOBgNVBAMTB2QubG9jYWwwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC4mS3WqRLGS4cGfUF7VYWlVTHRpvYtrm5lLxU9nquen26OdIkp3Nl5+9B1KruncekUT1wi6BlgxqWGjrVwJaJPSkSz2LUxAzfWQ7Th2reFpunaaPc+zRSTyU7yDdwMP8C+lYUklHGM9NyceNlTCt7RTvRVGGKQLQYCKGOfn1+t++BahKiC0vlF/hZIMPIVu1hEj5U1397Awc/hcY5bksP8aIdY8jega4wSUS7wyeF4TTCSyLziNNZnTWQXZ+Zeky7BL+8EQP/Kkajs7F8RwCtR6GPrdH5xnBEOSSLKKbpjBgK+c4B/mxS/alsZm1BOCCgTfKTuU8Rg5c7PfqMwycMVAgMBAAGjITAfMB0GA1UdDgQWBBSsHx7UTyHbOhXX/IYhxEbv+OibFzANBgkqhkiG9w0BAQsFAAOCAQEAAwmqu/ZnaxYNlS+yYpEepgcAqPTmvenSxQ69aGjOaGRhr8d+wkwfY7vVZUAyRns26nynGdtdlXEMZWTDaXNKhWieSbRTtw4iqiebUT+eT1/tMzKFKFp/YKkiPaAF2PQxH6iXJuwhVWrbIjwCzg9Ow2YneW75uFU2jkIKhuYGewxMMZuOuKb+0V3Cz9mfpxrD+hn9Ad6S1iJwePXt81xKkXFCil8HZ86D+o2LQxLfEYqkVvhgWgmXvg7q9dgVt0DWV7pxJWG6hxgUwCeq+4UdDnpgF6V5+2V2o8a0/h7qIEUtTPleLiZM2pICpLlEldoqLCQfWDD0iTmb7HLRVuskHQ==");
        HttpClient client = new HttpClient((byte) 0);
        // With the custom check on, the client's configured certificate decides which server
        // certificates are accepted.
        client.customCheckEnabled = true;
        client.certificate = configured;
        CertificateTrustManager trustManager = new CertificateTrustManager(client);

        // The configured certificate is self-signed, so it passes as its own signer; the other one
        // throws.
        trustManager.checkServerTrusted(new X509Certificate[] {configured}, "ECDHE_RSA");
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[] {other}, "ECDHE_RSA"));
    }

    /**
     * Decodes Base64 DER bytes and parses them as an X.509 certificate.
     */
    private static X509Certificate certificate(String base64) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }
}
