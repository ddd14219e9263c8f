package web.bridge;

import android.text.TextUtils;
import android.util.Log;

import c.b.a.b.a_2;
import c.b.a.b.g_2;

import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;
import cn.com.telberio.smartcity.haolvshi.web.PAWebView;

import com.ixreza.agent.android.harvest.Statistics;

public class LoginInfoHandler implements a_2 {

    public final WebBridge bridge;
    public final PAWebView webView;

    public LoginInfoHandler(WebBridge bridge, PAWebView webView) {
        this.bridge = bridge;
        this.webView = webView;
    }

    @Override
    public void a(String data, g_2 function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        if (TextUtils.isEmpty(data)) {
            data = "示例应用";
        }
        HaolvshiApp.setAppName(data);
        webView.invalidate();
        function.a("success");
        Statistics.onMemberId(data);
    }
}
