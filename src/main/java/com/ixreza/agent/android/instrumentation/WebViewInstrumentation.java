/*
 * Hooks for android.webkit.WebView that register the agent's JavaScript bridge, inject the
 * monitoring script while a page loads, fetch page data when loading finishes and report load,
 * HTTP and SSL errors through WebViewErrorReporter. setsetWebViewClient installs the caller's
 * client and, if no WebChromeClient is found, a ProgressChromeClient. The progress hook
 * re-registers the bridge and injects the script from JS.getJs at most 10 times per cycle; a
 * static counter tracks this, and webViewPageFinished or progress 100 reset it. Most collection
 * work is gated on AgentConfig flags and on API 19 (KitKat).
 */
package com.ixreza.agent.android.instrumentation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.callbacks.PageFinishedCallback;
import app.webview.callbacks.ProgressChromeClient;
import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.Reflector;
import com.ixreza.agent.android.webview.JS;
import com.ixreza.agent.android.webview.WebViewErrorData;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewInstrumentation {

    public static Logger logger = Log2.getLogger();

    /**
     * Static, so every WebView using these hooks shares one injection budget.
     */
    public static int injectCount = 0;

    public static Logger getLogger() {
        return logger;
    }

    /**
     * A null view or null client returns before anything is set, so neither the client nor the
     * bridge is installed.
     */
    public static void setsetWebViewClient(WebView webView, WebViewClient webViewClient) {

        if (webView == null || webViewClient == null) {
            return;
        }
        // The caller's client is installed first and regardless of the collection flags, so
        // turning collection off never drops it.
        webView.setWebViewClient(webViewClient);
        if (webView != null && AgentConfig.getInstance().getDataCollectEnabled() && AgentConfig.getInstance().getWebViewReportEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (AgentConfig.getInstance().debugEnabled.get()) {
                getLogger().info("webview  setWebChromeClient start...");
            }
            WebChromeClient webChromeClient = null;
            // WebView.getWebChromeClient exists only from API 26 (O); on older versions the
            // current client is read through private fields instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webChromeClient = webView.getWebChromeClient();
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    getLogger().info("webview WebChromeClient get from  system declare api");
                }
            } else {
                try {

                    // Failures here, including an exception thrown by checkThread itself, are only
                    // logged and do not stop the field lookup below.
                    Method checkThread = WebView.class.getDeclaredMethod("checkThread");
                    checkThread.setAccessible(true);
                    checkThread.invoke(webView);
                } catch (NoSuchMethodException e) {
                    logger.exception("invoke  webview.checkThread() exception", e);
                } catch (Throwable e) {
                    logger.exception("invoke  webview.checkThread() exception", e);
                }

                // Walks mProvider, then its mContentsClientAdapter, then that adapter's
                // mWebChromeClient. IllegalAccessException and other Throwables leave
                // webChromeClient null, so the fallback below is installed.
                try {
                    Field field = WebView.class.getDeclaredField("mProvider");
                    field.setAccessible(true);
                    Object mProvider = field.get(webView);
                    if (AgentConfig.getInstance().debugEnabled.get()) {
                        getLogger().info("webview WebChromeClient mProvider:" + mProvider);
                    }
                    Field adapterField = mProvider.getClass().getDeclaredField("mContentsClientAdapter");
                    adapterField.setAccessible(true);
                    Object adapter = adapterField.get(mProvider);
                    Field chromeClientField = adapter.getClass().getDeclaredField("mWebChromeClient");
                    chromeClientField.setAccessible(true);
                    webChromeClient = (WebChromeClient) chromeClientField.get(adapter);
                    if (AgentConfig.getInstance().debugEnabled.get()) {
                        getLogger().info("WebChromeClient get from  system reflect");
                    }
                } catch (IllegalAccessException e) {
                    logger.exception("mProvider.getWebChromeClient() exception", e);
                } catch (NoSuchFieldException e)  {
                    logger.exception("mProvider.getWebChromeClient() exception", e);
                    // a missing field skips installing the fallback client
                    onPageStart(webView);
                    return;
                }catch (Throwable e) {
                    logger.exception("mProvider.getWebChromeClient() exception", e);
                }
            }
            // Null means no client was found or the reflective lookup failed; a client that was
            // found is never replaced.
            if (webChromeClient == null) {//未设置设置WebChromeClient；
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    getLogger().warn("get old WebChromeClient is null");
                    getLogger().info("webview setWebChromeClient success");
                }
                try {

                    //用户未调用 setWebChromeClient时 设置WebChromeClient
                    webView.setWebChromeClient(new ProgressChromeClient());

                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on every path except the null-argument return and the missing-field return,
        // which calls onPageStart itself.
        onPageStart(webView);
    }

    /**
     * Called on each load-progress change; its log line is gated on requestResponseLogEnabled
     * rather than debugEnabled.
     */
    public static void setProgressChanged(WebView webView,int progress) {
        if (AgentConfig.getInstance().requestResponseLogEnabled.get()) {
            logger.info("webview onProgressChanged，newProgress:" + progress);
        }

       if (AgentConfig.getInstance().getDataCollectEnabled() && AgentConfig.getInstance().getWebViewReportEnabled()) {

            if (webView == null) {
                return;
            }

            // Re-registers the bridge on every progress call, before the KitKat and JavaScript
            // checks, so it runs even when no script is injected.
            onPageStart(webView);
            String name = webView.getClass().getSimpleName();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

            if (!webView.getSettings().getJavaScriptEnabled()) return;

            // The current URL is handed to the bridge on every progress call, even after the
            // injection budget is spent.
            IxreZaJavaScriptBridge.getInstance().setProgressUrl(webView.getUrl());

            // Example: callbacks at 10, 20, ..., 90 and 95 use the ten slots, so a call at 99
            // injects nothing; the call at 100 resets the counter for the next page.
            if (injectCount < 10) {//防止过多js 注入

                IxreZaJavaScriptBridge.getInstance().setWebViewName(name);
                try {

                    // evaluateJavascript is looked up by reflection and run with a null callback,
                    // so its result is discarded; failures are swallowed and logged only when
                    // request logging is on.
                    Method method = WebView.class.getDeclaredMethod("evaluateJavascript",
                            new Class[]{String.class, ValueCallback.class});
                    method.setAccessible(true);
                    method.invoke(webView, "javascript:" + JS.getJs(webView.getUrl()), null);

                    if (AgentConfig.getInstance().requestResponseLogEnabled.get()) {
                        logger.info("webview inject js success");
                    }

                } catch (Throwable e) {

                    if (AgentConfig.getInstance().requestResponseLogEnabled.get()) {
                        logger.exception("webview inject js failed", e);
                    }
                }
                // Counted even after a failed injection.
                injectCount++;
            }

            if (progress >= 100) {
                injectCount = 0;
            }
        }
    }


    public static void webViewPageFinished(WebView webView, String url) {

        // Reset before any early return, so a blank URL or disabled collection still lets the next
        // page inject again.
        injectCount = 0;

        if (AgentConfig.getInstance().debugEnabled.get()) {

            logger.info("webview onPageFinished，url:" + url);

        }
        if (CommonUtils.isBlank(url)) return;

        if (AgentConfig.getInstance().getDataCollectEnabled() && AgentConfig.getInstance().getWebViewReportEnabled()) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;


            // The bridge already holds this URL's data from before the page finished, so the
            // record is cleared and no script runs.
            if (IxreZaJavaScriptBridge.getInstance().isPageDataBeforePageFinish(url)) {
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.info("webview onPageFinished，no need evaluateJavascript");
                }
                IxreZaJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
                return;
            }
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.warn("webview onPageFinished，evaluateJavascript get data");
            }
            // Drops any exception page data stored for this URL before the fresh fetch.
            IxreZaJavaScriptBridge.getInstance().removeExceptionPageData(url);

            // Only http, https and file pages are queried; any other URL just has its bridge
            // record cleared. For queried pages, backslashes are escaped before quotes, so a'b
            // becomes a\'b. Escaping quotes first would double the added backslash into a\\'b and
            // end the JS string early.
            if (!url.startsWith("http://")
                    && !url.startsWith("https://")
                    && !url.startsWith("file://")
                    ) {

                IxreZaJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
                return;
            }

            // the url is escaped so it stays inside the single-quoted JS string
            webView.evaluateJavascript("javascript:if(window._ky_runtime&&window._ky_runtime.getData)window._ky_runtime.getData('"
                            + url.replace("\\", "\\\\").replace("'", "\\'") + "')",
                    new PageFinishedCallback(url));
        }
    }


    /**
     * Runs when the JS bridge flag is on, or when collection and WebView reporting are both on,
     * and only from API 19.
     */
    public static void onPageStart(WebView webView) {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("webview onPageStart");
        }
        if ((AgentConfig.getInstance().getJsBridgeEnabled() || (AgentConfig.getInstance().getDataCollectEnabled() && AgentConfig.getInstance().getWebViewReportEnabled())) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (webView == null) {
                return;
            }

            try {
                // These three interface names are removed before the bridge is added; a failure
                // here is ignored and registration continues.
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            } catch (Throwable tr) {

            }

            // a WebView that keeps JavaScript off gets no bridge
            if (!webView.getSettings().getJavaScriptEnabled()) {
                return;
            }
            try {
                // Reads the mProvider field declared on android.webkit.WebView and calls
                // addJavascriptInterface(Object, String) on it directly. If that throws, the
                // public WebView method is tried instead, and its failure is swallowed too.
                Object mProvider = new Reflector(webView).field("mProvider").setType(android.webkit.WebView.class).get(Object.class);

                new Reflector(mProvider).method("addJavascriptInterface", Object.class, String.class).invoke(Object.class,
                        IxreZaJavaScriptBridge.getInstance(), "ixrezaJsBridge");
            } catch (Throwable e) {
                try {
                    webView.addJavascriptInterface(IxreZaJavaScriptBridge.getInstance(), "ixrezaJsBridge");
                } catch (Throwable throwable) {

                }
            }

        }
    }

    /**
     * Reports only below API 23 (M), passing the failing URL and the raw error code. From 23 on it
     * returns at once, and reporting is left to the overload that takes WebResourceRequest and
     * WebResourceError.
     */
    public static void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.info("webview onReceivedError errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
            }
            WebViewErrorReporter.reportError(failingUrl, errorCode);
        } catch (Exception e) {
            logger.exception("webview onReceivedError below 23 error", e);
        }
    }

    /**
     * Host-lookup failures are ignored; other errors are reported with the code mapped through
     * ActivityHandler.toNetErrorCode and the request headers as text.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        try {
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.info("webview onReceivedError errorCode = " + webResourceError.getErrorCode() + ", description = " + webResourceError.getDescription() + ", url = " + webResourceRequest.getUrl() + " , RequestHeader" + webResourceRequest.getRequestHeaders());
            }
            String url = webResourceRequest.getUrl().toString();
            int stateCode = webResourceError.getErrorCode();
            String requestHeader = webResourceRequest.getRequestHeaders().toString();

            if (stateCode == WebViewClient.ERROR_HOST_LOOKUP) {
                return;
            }

            int requestSize = 0;
            if (!CommonUtils.isBlank(requestHeader)) requestSize = requestHeader.getBytes().length;

            int state = ActivityHandler.toNetErrorCode(stateCode);
            WebViewErrorReporter.report(new WebViewErrorData(url, state, requestHeader, requestSize));
        } catch (Exception e) {
            logger.exception("webview onReceivedError since 23 error", e);
        }
    }

    /**
     * Only statuses of 400 and above are reported, so 304 returns and 404 is sent on. Unlike
     * onReceivedError, the status is reported unmapped, together with both header strings, their
     * byte sizes and the MIME type.
     */
    @SuppressLint("NewApi")
    public static void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        try {
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.info("webview onReceivedHttpError errorCode = " + webResourceResponse.getStatusCode() + ", description = " + webResourceResponse.getReasonPhrase() + ", url = " + webResourceRequest.getUrl() + " , RequestHeader" + webResourceRequest.getRequestHeaders() + ", mimeType = " + webResourceResponse.getMimeType() + ", ResponseHeader" + webResourceResponse.getResponseHeaders() + ", InputStream = " + webResourceResponse.getData());
            }

            String url = webResourceRequest.getUrl().toString();
            int stateCode = webResourceResponse.getStatusCode();
            String requestHeader = webResourceRequest.getRequestHeaders().toString();
            String responseHeader = webResourceResponse.getResponseHeaders().toString();
            String mimeType = webResourceResponse.getMimeType();

            if (stateCode < 400) {
                return;
            }

            int requestSize = 0;
            if (!CommonUtils.isBlank(requestHeader)) requestSize = requestHeader.getBytes().length;


            int responseSize = 0;
            if (!CommonUtils.isBlank(responseHeader)) responseSize = responseHeader.getBytes().length;


            WebViewErrorReporter.report(new WebViewErrorData(url, stateCode, requestHeader, requestSize, responseHeader, responseSize, mimeType));
        } catch (Exception e) {
            logger.exception("webview onReceivedHttpError error", e);
        }
    }

    /**
     * Reports the URL and primary SSL error code; the handler is neither proceeded nor cancelled
     * here, and exceptions are logged, not rethrown.
     */
    public static void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        try {
            if (AgentConfig.getInstance().debugEnabled.get()) {
                logger.info("webview onReceivedSslError errorCode = " + sslError.getPrimaryError() + ", url = " + sslError.getUrl());
            }
            WebViewErrorReporter.reportError(sslError.getUrl(), sslError.getPrimaryError());
        } catch (Exception e) {
            logger.exception("webview onReceivedSslError error", e);
        }
    }
}
