/*
 * Sample bridge handler that only logs the data sent from the page and answers success, which
 * shows the bridge round trip works.
 */
package web.bridge;

import android.util.Log;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

/**
 * WebView使用JSBridge的例子
 */

public class NativeTestHandler implements BridgeHandler {

    public final WebBridge bridge;

    public NativeTestHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void handle(String data, BridgeCallback function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        function.respond("success");
    }

}
