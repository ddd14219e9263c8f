/*
 * Bridge handler that takes a name from the page, stores it as the app name, redraws the web view,
 * answers success and reports the same name to the statistics agent.
 */
package web.bridge;

import android.text.TextUtils;
import android.util.Log;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;
import cn.com.telberio.smartcity.haolvshi.web.PAWebView;

import com.ixreza.agent.android.harvest.Statistics;

public class LoginInfoHandler implements BridgeHandler {

    public final WebBridge bridge;
    public final PAWebView webView;

    public LoginInfoHandler(WebBridge bridge, PAWebView webView) {
        this.bridge = bridge;
        this.webView = webView;
    }

    @Override
    public void handle(String data, BridgeCallback function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        // Null or empty data falls back to a fixed default name, so the stored and reported values
        // are never empty.
        if (TextUtils.isEmpty(data)) {
            data = "示例应用";
        }
        HaolvshiApp.setAppName(data);
        webView.invalidate();
        // The page is answered before the statistics call runs.
        function.respond("success");
        Statistics.onMemberId(data);
    }
}
