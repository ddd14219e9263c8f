/*
 * Tests the system WebView path under Robolectric: WebViewInstrumentation installs a
 * ProgressChromeClient, and a progress report injects the monitoring script, which ends with the
 * page URL. The bridge's pageData, xhrData and errorData messages and the error callbacks pass
 * through the WebViewMessenger's handler to the WebViewErrorReporter and are drained as upload
 * beans. Page JavaScript does not run here, so the tests call the bridge in place of the script.
 * drain posts a latch to the messenger's handler and waits, so every message posted before it has
 * been handled. tearDown resets the switches, the bridge's pageDataUrls and both inject counters,
 * which are shared between tests.
 */
package com.ixreza.agent.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.ixreza.agent.android.comm.data.WebViewErrorBean;
import com.ixreza.agent.android.comm.data.WebviewResultBean;
import com.ixreza.agent.android.comm.data.XhrDataBean;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.config.AgentConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.webview.bridge.WebViewMessengerHolder;
import cn.com.telberio.smartcity.haolvshi.web.PAWebView;
import webclient.AppWebChromeClient;
import webclient.AppWebViewClient;
import webclient.WebPageListener;
import app.webview.callbacks.ProgressChromeClient;

/**
 * The system WebView path: the bridge and script go in, the bridge's messages and the page errors
 * go through the WebViewMessenger to the WebViewErrorReporter's upload beans. Page JavaScript does
 * not run here, so the page's calls are made on the bridge directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewInstrumentationTest {
    static final String URL = "http://127.0.0.1:8080/lawyer/index.html";
    /**
     * PD carries the page data (lee 5600.5 ends up as mLoadEventEnd 5600), RD holds one resource
     * entry, and ED one error row whose first element is the message and whose fifth, 2, is read
     * as mNum.
     */
    static final String PAGE = "{\"PD\":{\"ns\":1700000000000,\"url\":\"" + URL + "\",\"pvid\":\"pv-1\",\"fs\":2,"
            + "\"lee\":5600.5,\"dcles\":300,\"flag\":1},\"RD\":[{\"st\":10,\"rt\":\"script\",\"name\":\"http://127.0.0.1:8080/a.js\",\"dr\":40}],"
            + "\"ED\":[[\"x is not defined\",3,7,\"#\",2,\"stack\",null,1,\"ReferenceError\",120]]}";

    AgentConfig config = AgentConfig.getInstance();
    /**
     * Its start and stop calls in setUp and tearDown bound each test.
     */
    WebViewErrorReporter reporter = new WebViewErrorReporter(null);
    IxreZaJavaScriptBridge bridge = IxreZaJavaScriptBridge.getInstance();

    @Before
    public void setUp() {
        config.setDataCollectEnabled(true);
        config.setWebViewReportEnabled(true);
        reporter.start();
    }

    @After
    public void tearDown() {
        reporter.stop();
        config.setDataCollectEnabled(false);
        config.setWebViewReportEnabled(false);
        // pageDataUrls and the inject counters belong to a singleton and to static fields, so they
        // are reset by hand.
        bridge.pageDataUrls.clear();
        WebViewInstrumentation.injectCount = 0;
        WebView5XClient.injectCount = 0;
    }

    /**
     * The handler runs its messages in posting order, so once this runnable counts down,
     * everything posted earlier has been handled; the wait gives up after 5 s.
     */
    void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        WebViewMessengerHolder.getInstance().mHandler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pageLoadInjectsTheBridgeAndItsPageDataBecomesUploadBeans() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // the page's WebView runs JavaScript, as the app's web container does
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewInstrumentation.setsetWebViewClient(webView, new WebViewClient());
        // the bridge goes to the WebView's provider (mProvider.addJavascriptInterface), which the
        // host's WebView does not record; the script that needs it is checked below
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The chrome client is read from the shadow because the instrumentation set it, not the
        // test.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertTrue(chrome instanceof ProgressChromeClient);

        webView.loadUrl(URL);
        // Progress 40 triggers the injection; the script ends by calling its function with window
        // and the quoted page URL.
        chrome.onProgressChanged(webView, 40);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("javascript:!function(e,t){"));
        assertTrue(script.endsWith("(window,'" + URL + "');"));

        // what the script sends at the load event, then the page finishes
        bridge.pageData(PAGE);
        bridge.xhrData("{\"i\":\"pv-1\",\"p\":\"" + URL + "\",\"u\":\"/api/list\",\"m\":\"POST\",\"st\":200,\"s\":12.5,\"req\":7,\"res\":90,\"e\":30.25,\"oe\":1}");
        WebViewInstrumentation.webViewPageFinished(webView, URL);
        drain();

        List<WebviewResultBean> pages = reporter.drainPageResults();
        assertEquals(1, pages.size());
        assertEquals(URL, pages.get(0).mUrl);
        assertEquals("pv-1", pages.get(0).mPvid);
        // The 5600.5 in lee is kept as 5600.
        assertEquals(5600, pages.get(0).mLoadEventEnd);
        assertEquals(1, reporter.drainResourceInfos().size());
        List<WebViewErrorBean> errors = reporter.drainErrors();
        assertEquals(1, errors.size());
        assertEquals("x is not defined", errors.get(0).mMessage);
        assertEquals(2, errors.get(0).mNum);
        List<XhrDataBean> xhrs = reporter.drainXhrs();
        assertEquals("/api/list", xhrs.get(0).mUrl);
        // The script's keys: st is the HTTP status, s the start, e the time taken; the row keeps them.
        JSONArray row = XhrDataBean.getXhrValues(new JSONObject(new Gson().toJson(xhrs.get(0))));
        assertEquals(200, row.get(4));
        assertEquals(12.5, row.get(5));
        assertEquals(30.25, row.get(8));
        assertEquals(1, row.get(14));
        // the data came before the finish: no second request for it
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("javascript:!function"));
        // No URL is left waiting for page data after the finish.
        assertTrue(bridge.pageDataUrls.isEmpty());
    }

    @Test
    public void aWebViewThatKeepsJavaScriptOffIsLeftSo() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // JavaScript was never enabled here, so the progress report injects nothing and leaves it
        // off.
        WebViewInstrumentation.setsetWebViewClient(webView, new WebViewClient());
        webView.loadUrl(URL);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertFalse(webView.getSettings().getJavaScriptEnabled());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        PAWebView web = new PAWebView(RuntimeEnvironment.getApplication());
        web.getSettings().setJavaScriptEnabled(false);
        // PAWebView goes through initJSMonitorX5 and must likewise keep an explicit false.
        WebView5XClient.initJSMonitorX5(web, 40);
        assertFalse(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void theAppsX5WebViewAddsTheBridgeAndInjectsTheScript() throws Exception {
        final List<Integer> progress = new java.util.ArrayList<>();
        WebPageListener listener = new WebPageListener() {
            public void onPageProgress(int newProgress) { progress.add(newProgress); }
            public void onPageFinished(com.tencent.smtt.sdk.WebView view, String url) { }
            public void launchActivityForResult(Intent intent, int requestCode) { }
        };
        PAWebView web = new PAWebView(RuntimeEnvironment.getApplication());
        WebView view = (WebView) web.getView();
        // PAWebView's constructor adds the bridge, under the name "ixrezaJsBridge", to its
        // underlying system WebView.
        assertSame(bridge, shadowOf(view).getJavascriptInterface("ixrezaJsBridge"));
        web.setWebChromeClient(new AppWebChromeClient(listener));
        web.setWebViewClient(new AppWebViewClient(listener, web));

        web.loadUrl(URL);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().endsWith("(window,'" + URL + "');"));
        // The script reached the underlying WebView while WebView5XClient's own counter stayed at
        // 0.
        assertEquals(0, WebView5XClient.injectCount);
        bridge.pageData(PAGE);
        shadowOf(view).getWebViewClient().onPageFinished(view, URL);
        drain();
        assertEquals(URL, reporter.drainPageResults().get(0).mUrl);
        // Progress 100 reached the app's listener exactly once.
        assertEquals(java.util.Collections.singletonList(100), progress);
    }

    @Test
    public void pageFinishedWithoutDataAsksThePageForIt() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // This data is for a different URL, so it does not count for the page finished below, and
        // the finish asks the page for its data.
        bridge.pageData("{\"PD\":{\"url\":\"http://127.0.0.1:8080/redirected\"}}");
        WebViewInstrumentation.webViewPageFinished(webView, "http://127.0.0.1:8080/it's");
        // The apostrophe in the URL is escaped as \' inside the single-quoted string, and getData
        // is called only when window._ky_runtime and its getData exist.
        assertEquals("javascript:if(window._ky_runtime&&window._ky_runtime.getData)window._ky_runtime.getData('http://127.0.0.1:8080/it\\'s')",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The finished URL is not left in pageDataUrls.
        assertTrue(bridge.pageDataUrls.isEmpty());
    }

    @Test
    public void httpSslAndResourceErrorsAreReported() throws Exception {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebResourceRequest request = request("http://127.0.0.1:8080/missing.png");
        // The 404 is reported with the request URL, the status as the error code and the MIME type
        // as the name; the 200 response below adds nothing.
        WebViewInstrumentation.onReceivedHttpError(webView, request,
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.singletonMap("Server", "local"), null));
        WebViewInstrumentation.onReceivedHttpError(webView, request,
                new WebResourceResponse("text/html", "utf-8", 200, "OK", Collections.<String, String>emptyMap(), null));
        WebViewInstrumentation.onReceivedError(webView, request, error(WebViewClient.ERROR_CONNECT));
        WebViewInstrumentation.onReceivedError(webView, request, error(WebViewClient.ERROR_HOST_LOOKUP));
        // The SSL error has no certificate; its URL becomes mUrl and a time is set on the bean.
        WebViewInstrumentation.onReceivedSslError(webView, null, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1:8443/"));
        drain();

        List<WebViewErrorBean> errors = reporter.drainErrors();
        // Three errors: the 404, one resource error and the SSL error.
        assertEquals(3, errors.size());
        assertEquals("http://127.0.0.1:8080/missing.png", errors.get(0).mUrl);
        assertEquals(404, errors.get(0).mErrorCode);
        assertEquals("text/html", errors.get(0).mName);
        assertEquals(21003, errors.get(1).mErrorCode);
        assertEquals("https://127.0.0.1:8443/", errors.get(2).mUrl);
        assertNotNull(errors.get(2).mTime);
    }

    @Test
    public void malformedBridgeMessagesAreDropped() throws Exception {
        // Text that is not JSON, a truncated object, and an array where an object is expected are
        // each dropped without blocking the valid message that follows.
        bridge.errorData("not json");
        bridge.pageData("{\"PD\":");
        bridge.xhrData("[1,2]");
        // A JSON null stack stays null in the bean.
        bridge.errorData("{\"pvid\":\"pv-2\",\"url\":\"" + URL + "\",\"msg\":\"boom\",\"line\":9,\"stack\":null,\"time\":15}");
        drain();

        assertTrue(reporter.drainPageResults().isEmpty());
        assertTrue(reporter.drainXhrs().isEmpty());
        List<WebViewErrorBean> errors = reporter.drainErrors();
        assertEquals(1, errors.size());
        assertEquals("boom", errors.get(0).mMessage);
        assertEquals(9, errors.get(0).mLine);
        assertEquals(null, errors.get(0).mStack);
    }

    /**
     * A minimal request that gives only a URL, GET, and one Accept header; it is not the main
     * frame, not a redirect and has no gesture.
     */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "image/*"); }
        };
    }

    /**
     * The description is "error " followed by the code.
     */
    static WebResourceError error(final int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error " + code; }
        };
    }
}
