/*
 * Moves WebView monitoring data onto a background thread before handing it to a
 * WebViewErrorReporter. start stores the reporter, starts the LooperThread and builds a
 * WebViewHandler on its looper; until then every post method returns without sending. Each post
 * wraps its data in a Message tagged with a type code, parcelables in a Bundle and strings or an
 * XhrRequest in obj. On the handler thread, dispatchMessage picks the reporter callback by that
 * code, and clear nulls the reporter so messages still queued are dropped there.
 */
package app.webview.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.agent.android.webview.JsErrorData;
import com.ixreza.agent.android.webview.WebViewErrorData;
import com.ixreza.agent.android.webview.WebViewErrorReporter;
import com.ixreza.agent.android.webview.WebViewPageData;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

public class WebViewMessenger {

    /**
     * Type codes stored in msg.what; each post method and its dispatchMessage branch must use the
     * same value.
     */
    private static final int JS_ERROR = 0;
    private static final int WEBVIEW_PAGE = 1;
    private static final int XHR_REQ = 2;
    private static final int PAGE_DATA = 3;
    private static final int XHR_DATA = 4;
    private static final int REUSE_DATA = 5;
    private static final int WEBVIEW_ERROR = 6;

    public Logger logger;
    /**
     * 消息处理handler
     */
    public Handler mHandler;

    /**
     * Handler所在线程
     */
    public LooperThread mHandlerThread;

    /**
     * Set by start and nulled by clear; each dispatch branch checks it, so data arriving while it
     * is null is dropped.
     */
    public WebViewErrorReporter listener;


    public WebViewMessenger(byte ignored) {
        this();
    }

    /**
     * Creates the looper thread without starting it; start must be called before any post method
     * sends anything.
     */
    public WebViewMessenger() {
        logger = Log2.getLogger();
        mHandlerThread = new LooperThread("webviewHandler");
    }

    public void clear() {
        listener = null;
    }

    /**
     * The reporter is stored before the thread starts, so it stays set even if starting fails; a
     * failure is logged and mHandler keeps its previous value, which is null on first use, so the
     * posts are no-ops.
     */
    public void start(WebViewErrorReporter reporter) {
        listener = reporter;
        try {
            mHandlerThread.start();
            mHandler = new WebViewHandler(this, mHandlerThread.getLooper());
        } catch (Throwable e) {
            e.printStackTrace();
            logger.exception("start webview handler exception:", e);
        }
    }


    public void postJsError(JsErrorData data) {
        // Guard repeated in every post method: nothing is sent before start has created the
        // handler, or once the thread is no longer alive.
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            return;
        }
        // obtain(mHandler) sets the target, but sendMessage sets it again, so the string posts
        // that use plain obtain() behave the same.
        Message msg = Message.obtain(mHandler);
        msg.what = JS_ERROR;
        Bundle bundle = new Bundle();
        // Each Bundle key must match the key read in the matching dispatchMessage branch,
        // otherwise the reporter receives null.
        bundle.putParcelable("MetaJSError", data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void postWebViewError(WebViewErrorData data) {
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            return;
        }
        Message msg = Message.obtain(mHandler);
        msg.what = WEBVIEW_ERROR;
        Bundle bundle = new Bundle();
        bundle.putParcelable("MetaWebViewError", data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void postWebViewPage(WebViewPageData data) {
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            return;
        }
        Message msg = Message.obtain(mHandler);
        msg.what = WEBVIEW_PAGE;
        Bundle bundle = new Bundle();
        bundle.putParcelable("MetaWebViewPage", data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void postData(String pageData) {
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = PAGE_DATA;
        msg.obj = pageData;
        mHandler.sendMessage(msg);
    }

    public void postXhrRequest(XhrRequest req) {
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = XHR_REQ;
        msg.obj = req;
        mHandler.sendMessage(msg);
    }


    /**
     * Unlike the other posts, a failed send is logged with the handler state and the full xhr
     * payload; the second value logged is true when the thread exists but is dead.
     */
    public void postXhrData(String xhrData) {
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            logger.warn("handle xhr data: send message fail," +
            		"mHandler:" + mHandler + " , mHandlerThread:" + (mHandlerThread == null ? null : !mHandlerThread.isAlive()));
            logger.warn("handle xhr data: send message fail,xhr:\n" + xhrData);
            return;
        }

        Message msg = Message.obtain();
        msg.what = XHR_DATA;
        msg.obj = xhrData;
        mHandler.sendMessage(msg);
    }

    public void postNonEmptyData(String data) {
        if (CommonUtils.isBlank(data)) {
            return;
        }
        if (mHandler == null || mHandlerThread == null || !mHandlerThread.isAlive()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = REUSE_DATA;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    /**
     * Each branch handles one type code and returns, so at most one reporter callback runs per
     * message; codes matching no branch are ignored.
     */
    public static void dispatchMessage(WebViewMessenger owner, Message msg) {
        if (msg.what == WEBVIEW_PAGE) {
            // The page is passed on even when null; only this branch and the JS error branch skip
            // a null check on the data.
            WebViewPageData page = msg.getData().getParcelable("MetaWebViewPage");
            if (owner.listener != null) {
                owner.listener.onWebViewPage(page);
            }
            return;
        }
        if (msg.what == JS_ERROR) {
            JsErrorData jsError = msg.getData().getParcelable("MetaJSError");
            // A throwable from onJsError is swallowed here; exceptions from the other callbacks
            // are not caught in this method.
            try {
                if (owner.listener != null) {
                    owner.listener.onJsError(jsError);
                }
            } catch (Throwable e) {
            }
            return;
        }
        if (msg.what == XHR_REQ) {
            XhrRequest xhrReq = (XhrRequest)msg.obj;
            if (xhrReq == null) {
                return;
            }

            // A request with a blank url is discarded before reaching the reporter, as is a
            // WebView error with a blank url further down.
            if (CommonUtils.isBlank(xhrReq.url)) {
                return;
            }
            if (owner.listener == null) {
                return;
            }
            owner.listener.onXhrRequest(xhrReq);
            return;
        }

        if (msg.what == REUSE_DATA) {
            String data = (String) msg.obj;
            if (CommonUtils.isBlank(data)) {
                return;
            }
            if (owner.listener == null) {
                return;
            }
            owner.listener.onReuseData(data);
            return;
        }

        if (msg.what == XHR_DATA) {
            String data = (String) msg.obj;
            if (CommonUtils.isBlank(data)) {
                return;
            }
            if (owner.listener == null) {
                return;
            }
            owner.listener.onXhrData(data);
            return;
        }

        if (msg.what == PAGE_DATA) {
            String data = (String) msg.obj;
            if (CommonUtils.isBlank(data)) {
                return;
            }
            if (owner.listener == null) {
                return;
            }
            owner.listener.onPageData(data);
            return;
        }
        if(msg.what==WEBVIEW_ERROR){
            WebViewErrorData data=msg.getData().getParcelable("MetaWebViewError");
            if (data == null) {
                return;
            }
            if (CommonUtils.isBlank(data.url)) {
                return;
            }
            if (owner.listener == null) {
                return;
            }
            owner.listener.onWebViewError(data);
        }
    }


}
