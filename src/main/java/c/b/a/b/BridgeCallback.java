/*
 * PAWebView.ResponseCallback implements it, sending data to the page's callback id.
 */
package c.b.a.b;

/**
 * 把处理器的应答数据回传给页面的回调。
 */
public interface BridgeCallback {
    void respond(String data);
}
