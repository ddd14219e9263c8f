package web.bridge;

import android.util.Log;

import c.b.a.b.a_2;
import c.b.a.b.g_2;

/**
 * WebView使用JSBridge的例子
 */

public class NativeTestHandler implements a_2 {

    public final WebBridge bridge;

    public NativeTestHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void a(String data, g_2 function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        function.a("success");
    }

}
