package web.bridge;

import android.util.Log;

import app.ui.VersionChecker;

import c.b.a.b.a_2;
import c.b.a.b.g_2;

public class CheckVersionHandler implements a_2 {

    public final WebBridge bridge;

    public CheckVersionHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void a(String data, g_2 function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        new VersionChecker(WebBridge.getContext(bridge)).checkVersion(true);
    }
}
