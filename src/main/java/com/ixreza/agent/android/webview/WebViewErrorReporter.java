/*
 * Collects WebView monitoring data for upload. start() makes this object the messenger's listener,
 * and the payloads that the bridge and report() post there come in through the on* methods, which
 * parse them into beans. Each bean goes into one of four lists under that list's own lock. The
 * drain methods copy and empty a list under the same lock, so the upload side and the listener
 * thread can run at once.
 */
package com.ixreza.agent.android.webview;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.data.WebViewErrorBean;
import com.ixreza.agent.android.comm.data.WebViewInfoBean;
import com.ixreza.agent.android.comm.data.WebviewResultBean;
import com.ixreza.agent.android.comm.data.XhrDataBean;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.webview.bridge.WebViewMessenger;
import app.webview.bridge.WebViewMessengerHolder;
import app.webview.bridge.XhrRequest;

/**
 * The WebView module: listens to the WebViewMessenger on its "webviewHandler" thread and turns the
 * bridge's data and the WebView errors into the upload beans (sections wr, wi, we, wa), kept until
 * the upload takes them.
 */
public final class WebViewErrorReporter extends MonitorBase {
    /**
     * Each list is guarded by synchronizing on itself, and any code that touches a list directly
     * must do the same.
     */
    public final List<WebviewResultBean> pageResults = new ArrayList<WebviewResultBean>();
    public final List<WebViewInfoBean> resourceInfos = new ArrayList<WebViewInfoBean>();
    public final List<WebViewErrorBean> errors = new ArrayList<WebViewErrorBean>();
    public final List<XhrDataBean> xhrs = new ArrayList<XhrDataBean>();

    public WebViewErrorReporter(AgentController controller) {
        super(controller);
    }

    /**
     * The messenger's thread runs once per process; a later start (after stop) only listens again.
     */
    public void start() {
        WebViewMessenger messenger = WebViewMessengerHolder.getInstance();
        if (messenger.mHandler == null) {
            messenger.start(this);
        } else {
            messenger.listener = this;
        }
        running = true;
    }

    public void stop() {
        // Lists already filled are not cleared here; they are kept until drained.
        WebViewMessengerHolder.getInstance().clear();
        running = false;
    }

    /**
     * Raw WebViewClient ERROR_* codes and SslError codes, mapped to the agent's net error codes.
     */
    public static void reportError(String url, int code) {
        // The request header is passed as empty and its size as 0. The time is stamped now, on the
        // caller's thread.
        report(new WebViewErrorData(url, ActivityHandler.toNetErrorCode(code), "", 0));
    }

    public static void report(WebViewErrorData data) {
        WebViewMessengerHolder.getInstance().postWebViewError(data);
    }

    public void onPageData(String data) {
        // The whole payload is parsed inside one try, so malformed JSON adds nothing and is only
        // logged.
        try {
            JSONObject json = new JSONObject(data);
            JSONObject pd = json.optJSONObject("PD");
            // pvid and url come from PD and are reused for the RD and ED beans. Without PD, both
            // stay null there.
            String pvid = null;
            String url = null;
            if (pd != null) {
                WebviewResultBean bean = new WebviewResultBean();
                // Every timing key missing from PD reads as 0; for example, a page without a
                // redirect has rds and rde at 0.
                bean.mUrl = url = pd.optString("url");
                bean.mPvid = pvid = pd.optString("pvid");
                bean.mNavigationStart = pd.optLong("ns");
                bean.mFetchStart = pd.optLong("fs");
                bean.mDomainLookupStart = pd.optLong("dls");
                bean.mDomainLookupEnd = pd.optLong("dle");
                bean.mConnectStart = pd.optLong("cs");
                bean.mConnectEnd = pd.optLong("ce");
                bean.mSecureConnectionStart = pd.optLong("scs");
                bean.mRequestStart = pd.optLong("reqs");
                bean.mResponseStart = pd.optLong("rsps");
                bean.mResponseEnd = pd.optLong("rspe");
                bean.mDomLoading = pd.optLong("dl");
                bean.mDomInteractive = pd.optLong("di");
                bean.mDomContentLoadedEventStart = pd.optLong("dcles");
                // The keys are the short names the page script sends, for example dcles for
                // DOMContentLoaded event start, matching the bridge's threshold names.
                bean.mDomContentLoadedEventEnd = pd.optLong("dclee");
                bean.mDomComplete = pd.optLong("dc");
                bean.mLoadEventStart = pd.optLong("les");
                bean.mLoadEventEnd = pd.optLong("lee");
                bean.mUnloadEventStart = pd.optLong("ues");
                bean.mUnloadEventEnd = pd.optLong("uee");
                bean.mRedirectStart = pd.optLong("rds");
                bean.mRedirectEnd = pd.optLong("rde");
                // The page bean is added before resources and errors are parsed, so it is kept
                // even if a later element fails.
                bean.mFlag = pd.optInt("flag");
                synchronized (pageResults) {
                    pageResults.add(bean);
                }
            }
            // optJSONArray gives null when RD is absent or is the string "" sent for no resources,
            // so the loop then does nothing.
            JSONArray rd = json.optJSONArray("RD");
            for (int i = 0; rd != null && i < rd.length(); i++) {
                // getJSONObject throws on an element that is not an object. The catch logs it, but
                // beans already added from this payload stay in the lists.
                JSONObject resource = rd.getJSONObject(i);
                WebViewInfoBean bean = new WebViewInfoBean();
                bean.mPvid = pvid;
                bean.mInitiatorType = resource.optString("rt");
                bean.mName = resource.optString("name");
                bean.mStartTime = resource.optLong("st");
                bean.mDuration = resource.optLong("dr");
                bean.mFetchStart = resource.optLong("fs");
                bean.mDomainLookupStart = resource.optLong("dls");
                bean.mDomainLookupEnd = resource.optLong("dle");
                bean.mConnectStart = resource.optLong("cs");
                bean.mConnectEnd = resource.optLong("ce");
                bean.mSecureConnectionStart = resource.optLong("scs");
                bean.mRequestStart = resource.optLong("reqs");
                bean.mResponseStart = resource.optLong("rsps");
                bean.mResponseEnd = resource.optLong("rspe");
                synchronized (resourceInfos) {
                    resourceInfos.add(bean);
                }
            }
            // Errors before DOM load come as [msg, line, col, file, num, stack, module, flag, name, time].
            JSONArray ed = json.optJSONArray("ED");
            for (int i = 0; ed != null && i < ed.length(); i++) {
                // Index 6, the module, is not read.
                JSONArray error = ed.getJSONArray(i);
                WebViewErrorBean bean = new WebViewErrorBean();
                bean.mPvid = pvid;
                bean.mUrl = url;
                bean.mMessage = error.optString(0);
                bean.mLine = error.optInt(1);
                bean.mColumn = error.optInt(2);
                bean.mFile = error.optString(3);
                bean.mNum = error.optInt(4);
                // isNull covers both a JSON null and an index past the end, so a short array
                // leaves stack and name null.
                bean.mStack = error.isNull(5) ? null : error.optString(5);
                bean.mFlag = error.optInt(7);
                bean.mName = error.isNull(8) ? null : error.optString(8);
                bean.mTime = error.optLong(9);
                synchronized (errors) {
                    errors.add(bean);
                }
            }
        } catch (Exception e) {
            logger.error("webview page data error: " + e);
        }
    }

    public void onXhrData(String data) {
        try {
            // Malformed JSON throws before any bean is made and is only logged.
            JSONObject xhr = new JSONObject(data);
            XhrDataBean bean = new XhrDataBean();
            bean.mId = xhr.optString("i");
            bean.mPageUrl = xhr.optString("p");
            bean.mUrl = xhr.optString("u");
            bean.mMethod = xhr.optString("m");
            bean.mStatus = xhr.optInt("st");
            // Start and total time are read as doubles, with 0 when absent. The other numbers are
            // read as longs or ints, also 0 when absent.
            bean.mStartTime = xhr.optDouble("s", 0);
            bean.mRequestSize = xhr.optLong("req");
            bean.mResponseSize = xhr.optLong("res");
            bean.mTotalTime = xhr.optDouble("e", 0);
            bean.mFirstByte = xhr.optLong("fb");
            bean.mDuration = xhr.optLong("d");
            bean.mCallback = xhr.optLong("cb");
            bean.mHeaders = xhr.optString("h");
            bean.mAttach = xhr.optString("a");
            bean.mOtherError = xhr.optInt("oe");
            bean.mDnsStart = xhr.optLong("ds");
            bean.mDnsEnd = xhr.optLong("de");
            bean.mConnectStart = xhr.optLong("cs");
            bean.mConnectEnd = xhr.optLong("ce");
            bean.mSslStart = xhr.optLong("ssl");
            synchronized (xhrs) {
                xhrs.add(bean);
            }
        } catch (Exception e) {
            logger.error("webview xhr data error: " + e);
        }
    }

    public void onJsError(JsErrorData data) {
        // A null error adds nothing.
        if (data == null) {
            return;
        }
        WebViewErrorBean bean = new WebViewErrorBean();
        bean.mPvid = data.pvid;
        bean.mUrl = data.url;
        bean.mMessage = data.msg;
        bean.mLine = data.line;
        bean.mColumn = data.col;
        bean.mFile = data.file;
        bean.mNum = data.num;
        bean.mStack = data.stack;
        bean.mFlag = data.flag;
        bean.mName = data.name;
        bean.mTime = data.time;
        synchronized (errors) {
            errors.add(bean);
        }
    }

    public void onWebViewError(WebViewErrorData data) {
        WebViewErrorBean bean = new WebViewErrorBean();
        bean.mUrl = data.url;
        // Only url, code, time and mime type are copied. The mime type goes into the name field,
        // and the header and size fields are not carried over.
        bean.mErrorCode = data.state;
        bean.mTime = data.time;
        bean.mName = data.mimeType;
        synchronized (errors) {
            errors.add(bean);
        }
    }

    public void onWebViewPage(WebViewPageData data) {
        // Page and XHR request events are only logged in debug mode; nothing is queued for upload.
        if (data != null && AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("webview page: " + data.url + ", view: " + data.webViewName);
        }
    }

    public void onXhrRequest(XhrRequest request) {
        if (AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("webview xhr request: " + request.method + " " + request.url);
        }
    }

    /**
     * Page data sent again by the page; handled as page data.
     */
    public void onReuseData(String data) {
        onPageData(data);
    }

    public List<WebviewResultBean> drainPageResults() {
        // Each drain returns what arrived since the last drain of that list, or an empty list.
        return drain(pageResults);
    }

    public List<WebViewInfoBean> drainResourceInfos() {
        return drain(resourceInfos);
    }

    public List<WebViewErrorBean> drainErrors() {
        return drain(errors);
    }

    public List<XhrDataBean> drainXhrs() {
        return drain(xhrs);
    }

    /**
     * Copy and clear happen under the list's lock, so a bean added on the listener thread lands
     * either in this copy or in the next one, never in neither.
     */
    private static <T> List<T> drain(List<T> list) {
        synchronized (list) {
            List<T> copy = new ArrayList<T>(list);
            list.clear();
            return copy;
        }
    }
}
