package web.bridge;

import android.app.Activity;

import c.b.a.b.a_2;
import c.b.a.b.g_2;

public class CloseWebHandler implements a_2 {

    public final WebBridge bridge;

    public CloseWebHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void a(String data, g_2 function) {
        ((Activity) WebBridge.getContext(bridge)).finish();
    }
}
