/*
 * Injects a monitoring script into Tencent X5 WebViews and registers the agent's JavaScript bridge
 * on them, but only when data collection and WebView reporting are both enabled in AgentConfig. On
 * each progress callback it injects the script from JS.getJs for the current URL. A static counter
 * caps how often this happens, and it is reset when progress reaches 100 or the page finishes.
 */
package com.ixreza.agent.android.instrumentation;

import app.webview.callbacks.EmptyStringCallback;
import com.tencent.smtt.sdk.WebView;
import com.ixreza.agent.android.webview.JS;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

public class WebView5XClient {
    public static Logger logger=Log2.getLogger();

    /**
     * Static, so every X5 WebView shares one budget of 10 injections between resets; it is
     * separate from the counter in WebViewInstrumentation.
     */
    public static int injectCount = 0;

    /**
     * Registers the bridge singleton under the name ixrezaJsBridge; an exception is logged and
     * swallowed.
     */
    public static void addWebViewBridge(WebView view) {

        if (AgentConfig.getInstance().getDataCollectEnabled() && AgentConfig.getInstance().getWebViewReportEnabled()) {

            try {

                view.addJavascriptInterface(IxreZaJavaScriptBridge.getInstance(), "ixrezaJsBridge");
            } catch (Exception e) {
                logger.error("add 5XWebViewBridge error:" + e);
            }
        }

    }

    public static void initJSMonitorX5(WebView webView, int progress) {

        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("5Xwebview onProgressChanged，newProgress:" + progress);
        }

        if(AgentConfig.getInstance().getDataCollectEnabled() && AgentConfig.getInstance().getWebViewReportEnabled()){
            if (webView == null) {
                return;
            }

            try {
                String name = webView.getClass().getSimpleName();

                // A page with JavaScript disabled gets no injection and leaves the counter
                // untouched.
                if (webView.getSettings().getJavaScriptEnabled()) {
                    Log2.getLogger().info("javascript has enable!");
                } else {
                    return;
                }

                // Example: ten callbacks at progress 10 through 95 use the whole budget, so the
                // call at 100 injects nothing but resets the counter.
                if (injectCount < 10) {
                    Log2.getLogger().info("start inject JS");
                    IxreZaJavaScriptBridge.getInstance().setWebViewName(name);

                    try {

                        webView.evaluateJavascript("javascript:" + JS.getJs(webView.getUrl()), new EmptyStringCallback());

                        if (AgentConfig.getInstance().debugEnabled.get()) {
                            logger.info("5Xwebview inject js success");
                        }

                    } catch (Throwable e) {
                        logger.exception("5Xwebview inject js failed", e);
                    }
                    // Counted even when evaluation threw, so a failed injection still uses a slot.
                    injectCount++;
                }

                if (progress >= 100) {//页面进度
                    injectCount = 0;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void webViewPageFinished(WebView view) {

        injectCount = 0;

    }

}
