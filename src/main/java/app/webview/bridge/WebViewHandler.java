/*
 * Handler on a given looper that forwards every message to WebViewMessenger.dispatchMessage along
 * with its owning messenger, so dispatch runs on that looper's thread.
 */
package app.webview.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class WebViewHandler extends Handler {
    public WebViewMessenger owner;
    public WebViewHandler(WebViewMessenger owner, Looper looper){
        super(looper);
        this.owner=owner;
    }
    @Override
    public void handleMessage(Message msg) {
        WebViewMessenger.dispatchMessage(owner, msg);
    }
}
