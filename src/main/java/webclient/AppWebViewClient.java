/*
 * Bridge URLs are handed to the PAWebView and not loaded, while other URLs load normally. When a
 * page finishes, the bridge script is injected before the agent and the listener are told.
 */
package webclient;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import cn.com.telberio.smartcity.haolvshi.web.PAWebView;

import com.ixreza.agent.android.instrumentation.WebView5XClient;

/**
 * 渲染回调：拦截 JS 桥接消息，页面加载完成后注入桥接脚本并通知页面。
 */
public class AppWebViewClient extends WebViewClient {

    public final WebPageListener listener;
    public final PAWebView webView;

    public AppWebViewClient(WebPageListener listener, PAWebView webView) {
        this.listener = listener;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 桥接消息交给 PAWebView 分发，其余链接照常加载
        if (webView.handleBridgeUrl(url)) {
            // True stops the WebView from loading the bridge URL as a page.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.injectBridge();
        WebView5XClient.webViewPageFinished(view);
        listener.onPageFinished(view, url);
    }
}
