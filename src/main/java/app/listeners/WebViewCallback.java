/*
 * JavaScript bridge handler that stores each message from the page as the web activity's page
 * type.
 */
package app.listeners;

import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;

/**
 * JS调用原生的处理器，把收到的数据交给 WebViewActivity
 */
public class WebViewCallback implements c.b.a.b.BridgeHandler {

    public final WebViewActivity webActivity;

    public WebViewCallback(WebViewActivity webActivity) {
        this.webActivity = webActivity;
    }

    @Override
    public void handle(String data, c.b.a.b.BridgeCallback callback) {
        // The bridge callback is never invoked, so the page receives no reply.
        WebViewActivity.setPageType(this.webActivity, data);
    }
}
