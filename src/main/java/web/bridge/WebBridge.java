/*
 * Holds the context shared by all bridge handlers and registers six handlers on a PAWebView under
 * the names the page calls. Each handler keeps this bridge and reads the context through
 * getContext when it runs.
 */
package web.bridge;

import android.content.Context;

import cn.com.telberio.smartcity.haolvshi.web.PAWebView;

public class WebBridge {

    public Context context;

    public WebBridge(Context context) {
        this.context = context;
    }

    /**
     * 注册接口的方法
     *
     * @param webView WebView对象
     */
    public void registerHandlers(PAWebView webView) {
        // These must be registered before the page calls the names, or the calls have no handler.
        webView.registerHandler("nativeTest", new NativeTestHandler(this));
        webView.registerHandler("getLoginInfo", new LoginInfoHandler(this, webView));
        webView.registerHandler("getVersionInfo", new VersionInfoHandler(this));
        webView.registerHandler("checkVersion", new CheckVersionHandler(this));
        webView.registerHandler("openWeb", new OpenWebHandler(this));
        webView.registerHandler("closeWeb", new CloseWebHandler(this));
    }

    /**
     * Static accessor the handlers use; it returns the field as it is at call time.
     */
    public static Context getContext(WebBridge bridge) {
        return bridge.context;
    }
}
