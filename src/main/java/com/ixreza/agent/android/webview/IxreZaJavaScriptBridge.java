package com.ixreza.agent.android.webview;

import android.webkit.JavascriptInterface;

import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.webview.bridge.JsBridgeHolder;
import app.webview.bridge.WebViewMessengerHolder;

/**
 * The object the injected page script (JS.getJs) reaches as "ixrezaJsBridge". Page data, XHR data
 * and script errors go on to the WebViewMessenger; the thresholds tell the script when a page is
 * slow enough to send its resource list.
 */
public final class IxreZaJavaScriptBridge {
    /**
     * Thresholds in ms: first paint, first screen, DOMContentLoaded start, load event end.
     */
    public static final int FP_THRESHOLD = 2000;
    public static final int FS_THRESHOLD = 3000;
    public static final int DCLES_THRESHOLD = 3000;
    public static final int LEE_THRESHOLD = 5000;

    public Logger logger = Log2.getLogger();
    public String progressUrl;
    public String webViewName;
    /**
     * Urls whose page data arrived before the WebView reported the page finished.
     */
    public Set<String> pageDataUrls = Collections.synchronizedSet(new HashSet<String>());

    public IxreZaJavaScriptBridge(byte ignored) {
    }

    public static IxreZaJavaScriptBridge getInstance() {
        return JsBridgeHolder.getInstance();
    }

    public void setProgressUrl(String url) {
        this.progressUrl = url;
    }

    public void setWebViewName(String name) {
        this.webViewName = name;
    }

    public boolean isPageDataBeforePageFinish(String url) {
        return url != null && pageDataUrls.contains(url);
    }

    public void clearPageDataBeforePageFinished(String url) {
        if (url != null) {
            pageDataUrls.remove(url);
        }
    }

    /**
     * The page finished without its data: marks left by other pages (redirects, pages that never
     * finished) are dropped, since their finish will not come.
     */
    public void removeExceptionPageData(String url) {
        synchronized (pageDataUrls) {
            Iterator<String> it = pageDataUrls.iterator();
            while (it.hasNext()) {
                if (!it.next().equals(url)) {
                    it.remove();
                }
            }
        }
    }

    @JavascriptInterface
    public void log(String msg) {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("ixrezaJsBridge: " + msg);
        }
    }

    /**
     * {"PD":{page timing, url, pvid}, "RD":[resources] or "", "ED":[errors] or ""}.
     */
    @JavascriptInterface
    public void pageData(String data) {
        try {
            JSONObject page = new JSONObject(data).optJSONObject("PD");
            if (page != null && page.optString("url").length() > 0) {
                pageDataUrls.add(page.optString("url"));
            }
            WebViewMessengerHolder.getInstance().postData(data);
        } catch (Exception e) {
            logger.error("ixrezaJsBridge pageData error: " + e);
        }
    }

    @JavascriptInterface
    public void xhrData(String data) {
        WebViewMessengerHolder.getInstance().postXhrData(data);
    }

    @JavascriptInterface
    public void errorData(String data) {
        try {
            WebViewMessengerHolder.getInstance().postJsError(new JsErrorData(new JSONObject(data)));
        } catch (Exception e) {
            logger.error("ixrezaJsBridge errorData error: " + e);
        }
    }

    @JavascriptInterface
    public int fp() {
        return FP_THRESHOLD;
    }

    @JavascriptInterface
    public int fs() {
        return FS_THRESHOLD;
    }

    @JavascriptInterface
    public int dcles() {
        return DCLES_THRESHOLD;
    }

    @JavascriptInterface
    public int lee() {
        return LEE_THRESHOLD;
    }
}
