/*
 * Plain value object for one XHR call, with url, method, body and async flag, passed through
 * WebViewMessenger; dispatch drops it when the url is blank.
 */
package app.webview.bridge;

public final class XhrRequest {
    /**
     * xhr请求url
     */
    public String url;

    /**
     * xhr请求方法
     */
    public String method;

    /**
     * xhr请求body
     */
    public String body;

    /**
     * xhr是否异步请求
     */
    public boolean async;

    public XhrRequest(String url, String method, String body, boolean async) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.async = async;
    }
}
