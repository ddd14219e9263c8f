/*
 * Ignores the string value it receives; instead it logs the url given at construction when debug
 * logging is enabled, then has the shared IxreZaJavaScriptBridge clear page data for that url.
 */
package app.webview.callbacks;

import android.webkit.ValueCallback;

import com.ixreza.agent.android.instrumentation.WebViewInstrumentation;
import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;
import com.ixreza.config.AgentConfig;

public final class PageFinishedCallback implements ValueCallback<String> {
    public String url;
    public PageFinishedCallback(String url){
        this.url=url;
    }
    @Override
    public void onReceiveValue(String value) {
        if(AgentConfig.getInstance().debugEnabled.get()){
            WebViewInstrumentation.getLogger().info("webview onPageFinished:onReceiveValue,url:"+url);
        }
        IxreZaJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
    }
}
