/*
 * Bridge handler that finishes the host screen and ignores any data; the bridge's context must be
 * an Activity, or the cast throws.
 */
package web.bridge;

import android.app.Activity;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

public class CloseWebHandler implements BridgeHandler {

    public final WebBridge bridge;

    public CloseWebHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void handle(String data, BridgeCallback function) {
        ((Activity) WebBridge.getContext(bridge)).finish();
    }
}
