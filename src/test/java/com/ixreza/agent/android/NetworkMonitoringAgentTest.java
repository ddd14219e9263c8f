/*
 * Starts the agent against the local collector with WebView, method, activity and lag reports
 * switched on, then checks the records that reach the uploads. A loopback HttpServer answers every
 * path with 200 and "{}", so the app's OkHttp calls finish for real. The tests produce events in
 * three ways: OkHttp calls on worker threads, a shadow WebView with page data passed straight to
 * the bridge, and DNS and socket messages offered to the net module in place of its native
 * library. rows() turns a record section into its data rows for the checks. tearDown resets every
 * process-wide holder the tests touched before host.close resets the controller.
 */
package com.ixreza.agent.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixreza.agent.android.instrumentation.InteractEvents;
import com.ixreza.agent.android.instrumentation.OkHttpInstrumentation;
import com.ixreza.agent.android.instrumentation.WebViewInstrumentation;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.config.AgentConfig;
import com.ixreza.interact.MethodEvent;
import com.ixreza.net.format.NetJniUtil;
import com.ixreza.netdata.AgentMetrics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.interact.InteractHolder;
import app.meta.MetaProcessorHolder;
import cn.com.telberio.smartcity.haolvshi.activity.MainActivity;
import com.ixreza.activity.ActivityHandler;
import fps.FpsMonitor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The agent started against the local collector, with the collector switching WebView and method
 * reporting on: an OkHttp request, a page load with its bridge message and a DNS + socket event
 * pair each make their record, and the page and net records reach the upload; with lag and activity
 * reports on too, a request made while an activity is in front reaches the upload in the method
 * records of that activity's interaction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitoringAgentTest {
    /**
     * Only passed to the WebView calls and the bridge; no server is asked for it.
     */
    static final String PAGE_URL = "http://127.0.0.1:8080/lawyer/index.html";

    AgentHost host;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AgentHost();
        // As in a new process, the agent's clock (AgentConfig.toUptimeMicros) starts now.
        AgentConfig.getInstance().setStartUptimeMs(SystemClock.uptimeMillis());
        // Port 0 picks any free loopback port; the tests read it back from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length 2 matches the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // FPS and activity state live in process-wide singletons that host.close does not reset,
        // so they are cleared here by hand.
        FpsMonitor.getInstance().stop();
        FpsMonitor.getInstance().queue.clear();
        ActivityHandler activities = ActivityHandler.getInstance();
        activities.agentController = null;
        activities.activityName = "Launcher";
        activities.clearActivityRecords();
        activities.activityStack.clear();
        AgentMetrics metrics = host.controller().getAgentMetrics();
        // Only the first test starts the net module, so it is stopped only when enabled.
        if (metrics.isEnabled()) {
            metrics.stop();
        }
        MetaProcessorHolder.getInstance().getSessions().clear();
        IxreZaJavaScriptBridge.getInstance().pageDataUrls.clear();
        WebViewInstrumentation.injectCount = 0;
        server.stop(0);
        // Last, because the steps above reach the net module through the controller that close
        // resets.
        host.close();
    }

    /**
     * Collects the rows of one section from every uploaded record, skipping element 0 of each
     * table, as the method table loop below also does; records without the section add nothing.
     */
    List<JsonArray> rows(String section) {
        List<JsonArray> rows = new ArrayList<>();
        for (JsonObject record : host.collector.records()) {
            JsonArray table = record.getAsJsonArray(section);
            for (int i = 1; table != null && i < table.size(); i++) {
                rows.add(table.get(i).getAsJsonArray());
            }
        }
        return rows;
    }

    @Test
    public void requestPageAndSocketRecordsReachTheUpload() throws Exception {
        // "wvs" turns WebView reporting on, which is checked after start.
        host.collector.config.put("ui", 5);
        host.collector.config.put("wvs", true);
        host.collector.config.put("ins", true);
        host.writeSettings("");
        InteractEvents.revive();
        host.start();
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        assertTrue(AgentConfig.getInstance().getWebViewReportEnabled());

        // an OkHttp request of the app, off the main thread
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/case/list";
        // The call runs off the main thread; get() waits for it and rethrows anything it threw.
        Executors.newSingleThreadExecutor().submit(() -> {
            OkHttpInstrumentation.newCall3(new OkHttpClient(), new Request.Builder().url(url + "?page=1").build()).execute().close();
            return null;
        }).get();
        MethodEvent request = null;
        // Polls for up to 100 × 50 ms = 5 s; drainCompleted may return null, which is treated as
        // empty, and drained events that are not the OkHttp call are dropped.
        for (int i = 0; i < 100 && request == null; i++) {
            List<MethodEvent> done = InteractHolder.getInstance().drainCompleted();
            for (MethodEvent event : done == null ? new ArrayList<MethodEvent>() : done) {
                if (event.getMethodName().equals("okhttp3/newCall")) {
                    request = event;
                }
            }
            Thread.sleep(50);
        }
        // The recorded url leaves out the query: ".../api/case/list?page=1" is stored as
        // ".../api/case/list".
        assertEquals(url, request.getUrl());

        // a page load: the instrumented client, the progress that injects the script, the bridge's page data
        WebView webView = new WebView(host.app());
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewInstrumentation.setsetWebViewClient(webView, new WebViewClient());
        webView.loadUrl(PAGE_URL);
        // Progress 100 is the point where the instrumented chrome client injects the script that
        // calls the bridge.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("ixrezaJsBridge.pageData"));
        // Passes the page data the injected script would post; the pvid "pv-9" and lee 820 are
        // read back later from columns 1 and 18 of the page row.
        IxreZaJavaScriptBridge.getInstance().pageData("{\"PD\":{\"url\":\"" + PAGE_URL + "\",\"pvid\":\"pv-9\",\"lee\":820},\"RD\":\"\",\"ED\":\"\"}");
        WebViewInstrumentation.webViewPageFinished(webView, PAGE_URL);

        // the native library is absent (load_so=false), so the run starts the module and makes its events
        AgentMetrics metrics = host.controller().getAgentMetrics();
        metrics.start();
        NetJniUtil jni = metrics.netJni;
        // Uptime in microseconds, split into seconds and microseconds: for an uptime of 12345 ms,
        // t = 12,345,000, so s = 12 and us = 345,000.
        long t = SystemClock.uptimeMillis() * 1000L;
        int s = (int) (t / 1000000), us = (int) (t % 1000000);
        assertTrue(jni.OfferDnsMsg(s, us, s, us + 2000, 1, 2, 0, 0, "api.example.test", "127.0.0.1", ""));
        byte[] get = "GET /api/case/list HTTP/1.1\r\nHost: api.example.test\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        assertTrue(jni.OfferSocketMsg(s, us + 3000, s, us + 5000, 1, 2, 9, 0, 2, "127.0.0.1", 80, 0, 41000, null));
        jni.OfferSocketMsg(s, us + 6000, s, us + 7000, 1, 2, 9, 0, 5, "127.0.0.1", 80, 0, 41000, get);
        jni.OfferSocketMsg(s, us + 9000, s, us + 9500, 1, 2, 9, 0, 7, "127.0.0.1", 80, 0, 41000, new byte[]{'H', 'T', 'T', 'P', '/'});
        jni.OfferSocketMsg(s, us + 9900, s, us + 9900, 1, 2, 9, 0, 9, "127.0.0.1", 80, 0, 41000, null);

        // Waits for both the net and the page section, since they may arrive in different uploads.
        assertTrue(host.await(() -> rows("nr").size() > 0 && rows("wr").size() > 0, 30000));
        JsonArray net = rows("nr").get(0);
        assertEquals("http://api.example.test/api/case/list", net.get(0).getAsString());
        assertEquals("127.0.0.1", net.get(1).getAsString());
        // Both the DNS lookup and the first socket event span 2000 µs.
        assertEquals(2000, net.get(4).getAsInt());
        // Column 9 equals the byte length of the GET request passed above.
        assertEquals(get.length, net.get(9).getAsInt());
        JsonArray page = rows("wr").get(0);
        assertEquals(PAGE_URL, page.get(0).getAsString());
        assertEquals("pv-9", page.get(1).getAsString());
        assertEquals(820, page.get(18).getAsInt());
    }

    @Test
    public void requestMadeWhileAnActivityIsInFrontReachesTheUploadWithItsInteraction() throws Exception {
        // Besides the upload interval, the three switches turn on the activity, method and lag
        // reports this test relies on.
        host.collector.config.put("ui", 5);
        host.collector.config.put("acs", true);
        host.collector.config.put("ins", true);
        host.collector.config.put("lgs", true);
        host.writeSettings("");
        InteractEvents.revive();
        host.start();
        assertTrue(host.await(() -> host.sdkComm().isUploadEnabled(), 15000));
        // With FPS on, frames come as the clock passes each vsync.
        ShadowChoreographer.setPaused(true);

        // setup() creates, starts and resumes MainActivity, so it is in front while the request
        // runs.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/case/detail";
        Executors.newSingleThreadExecutor().submit(() -> {
            OkHttpInstrumentation.newCall3(new OkHttpClient(), new Request.Builder().url(url + "?id=7").build()).execute().close();
            return null;
        }).get();
        // The request's record is made on the interaction thread.
        for (int i = 0; i < 100 && !InteractHolder.getInstance().completedMethods.toString().contains("okhttp3/newCall"); i++) {
            Thread.sleep(50);
        }
        // Moves the main looper on in 16 ms steps for 1200 ms, 75 steps in all, so the paused
        // choreographer delivers frames for the FPS monitor.
        for (int t = 0; t < 1200; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Pausing ends the activity's interaction, and that interaction with its method table is
        // what gets uploaded.
        main.pause();

        // The interaction of the paused activity carries its method table ("mi", request url last).
        List<String> requests = new ArrayList<>();
        // Each poll goes over every record received so far and collects the url column of each
        // method row after row 0, skipping rows without a url.
        assertTrue(host.await(() -> {
            for (JsonObject record : host.collector.records()) {
                for (JsonElement interact : record.getAsJsonArray("i")) {
                    JsonArray methods = interact.getAsJsonObject().getAsJsonArray("mi");
                    for (int i = 1; i < methods.size(); i++) {
                        JsonElement requestUrl = methods.get(i).getAsJsonArray().get(4);
                        if (!requestUrl.isJsonNull()) {
                            requests.add(requestUrl.getAsString());
                        }
                    }
                }
            }
            return !requests.isEmpty();
        }, 30000));
        // As with the first test, the query "?id=7" is not part of the recorded url.
        assertEquals(url, requests.get(0));
    }
}
