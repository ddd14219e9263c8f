/*
 * Bridge handler that logs the data sent from the page and starts a version check with the
 * bridge's context, passing true; it never answers the web callback.
 */
package web.bridge;

import android.util.Log;

import app.ui.VersionChecker;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

public class CheckVersionHandler implements BridgeHandler {

    public final WebBridge bridge;

    public CheckVersionHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void handle(String data, BridgeCallback function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        new VersionChecker(WebBridge.getContext(bridge)).checkVersion(true);
    }
}
