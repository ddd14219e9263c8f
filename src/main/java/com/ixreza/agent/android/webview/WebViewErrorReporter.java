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
        WebViewMessengerHolder.getInstance().clear();
        running = false;
    }

    /**
     * Raw WebViewClient ERROR_* codes and SslError codes, mapped to the agent's net error codes.
     */
    public static void reportError(String url, int code) {
        report(new WebViewErrorData(url, ActivityHandler.toNetErrorCode(code), "", 0));
    }

    public static void report(WebViewErrorData data) {
        WebViewMessengerHolder.getInstance().postWebViewError(data);
    }

    public void onPageData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject pd = json.optJSONObject("PD");
            String pvid = null;
            String url = null;
            if (pd != null) {
                WebviewResultBean bean = new WebviewResultBean();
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
                bean.mDomContentLoadedEventEnd = pd.optLong("dclee");
                bean.mDomComplete = pd.optLong("dc");
                bean.mLoadEventStart = pd.optLong("les");
                bean.mLoadEventEnd = pd.optLong("lee");
                bean.mUnloadEventStart = pd.optLong("ues");
                bean.mUnloadEventEnd = pd.optLong("uee");
                bean.mRedirectStart = pd.optLong("rds");
                bean.mRedirectEnd = pd.optLong("rde");
                bean.mFlag = pd.optInt("flag");
                synchronized (pageResults) {
                    pageResults.add(bean);
                }
            }
            JSONArray rd = json.optJSONArray("RD");
            for (int i = 0; rd != null && i < rd.length(); i++) {
                JSONObject r = rd.getJSONObject(i);
                WebViewInfoBean bean = new WebViewInfoBean();
                bean.mPvid = pvid;
                bean.mInitiatorType = r.optString("rt");
                bean.mName = r.optString("name");
                bean.mStartTime = r.optLong("st");
                bean.mDuration = r.optLong("dr");
                bean.mFetchStart = r.optLong("fs");
                bean.mDomainLookupStart = r.optLong("dls");
                bean.mDomainLookupEnd = r.optLong("dle");
                bean.mConnectStart = r.optLong("cs");
                bean.mConnectEnd = r.optLong("ce");
                bean.mSecureConnectionStart = r.optLong("scs");
                bean.mRequestStart = r.optLong("reqs");
                bean.mResponseStart = r.optLong("rsps");
                bean.mResponseEnd = r.optLong("rspe");
                synchronized (resourceInfos) {
                    resourceInfos.add(bean);
                }
            }
            // Errors before DOM load come as [msg, line, col, file, num, stack, module, flag, name, time].
            JSONArray ed = json.optJSONArray("ED");
            for (int i = 0; ed != null && i < ed.length(); i++) {
                JSONArray e = ed.getJSONArray(i);
                WebViewErrorBean bean = new WebViewErrorBean();
                bean.mPvid = pvid;
                bean.mUrl = url;
                bean.mMessage = e.optString(0);
                bean.mLine = e.optInt(1);
                bean.mColumn = e.optInt(2);
                bean.mFile = e.optString(3);
                bean.mNum = e.optInt(4);
                bean.mStack = e.isNull(5) ? null : e.optString(5);
                bean.mFlag = e.optInt(7);
                bean.mName = e.isNull(8) ? null : e.optString(8);
                bean.mTime = e.optLong(9);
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
            JSONObject x = new JSONObject(data);
            XhrDataBean bean = new XhrDataBean();
            bean.mId = x.optString("i");
            bean.mPageUrl = x.optString("p");
            bean.mUrl = x.optString("u");
            bean.mMethod = x.optString("m");
            bean.mStatus = x.optInt("st");
            bean.mStartTime = x.optDouble("s", 0);
            bean.mRequestSize = x.optLong("req");
            bean.mResponseSize = x.optLong("res");
            bean.mTotalTime = x.optDouble("e", 0);
            bean.mFirstByte = x.optLong("fb");
            bean.mDuration = x.optLong("d");
            bean.mCallback = x.optLong("cb");
            bean.mHeaders = x.optString("h");
            bean.mAttach = x.optString("a");
            bean.mOtherError = x.optInt("oe");
            bean.mDnsStart = x.optLong("ds");
            bean.mDnsEnd = x.optLong("de");
            bean.mConnectStart = x.optLong("cs");
            bean.mConnectEnd = x.optLong("ce");
            bean.mSslStart = x.optLong("ssl");
            synchronized (xhrs) {
                xhrs.add(bean);
            }
        } catch (Exception e) {
            logger.error("webview xhr data error: " + e);
        }
    }

    public void onJsError(JsErrorData data) {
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
        bean.mErrorCode = data.state;
        bean.mTime = data.time;
        bean.mName = data.mimeType;
        synchronized (errors) {
            errors.add(bean);
        }
    }

    public void onWebViewPage(WebViewPageData data) {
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

    private static <T> List<T> drain(List<T> list) {
        synchronized (list) {
            List<T> copy = new ArrayList<T>(list);
            list.clear();
            return copy;
        }
    }
}
