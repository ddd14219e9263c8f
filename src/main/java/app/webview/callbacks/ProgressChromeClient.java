/*
 * WebChromeClient that keeps the default progress handling and also reports each progress value,
 * with its WebView, to WebViewInstrumentation.setProgressChanged.
 */
package app.webview.callbacks;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixreza.agent.android.instrumentation.WebViewInstrumentation;

public final class ProgressChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        WebViewInstrumentation.setProgressChanged(view, newProgress);
    }
}
