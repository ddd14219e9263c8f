/*
 * Holds one IxreZaJavaScriptBridge, built in the static initializer with the byte-argument
 * constructor, and returns it from getInstance.
 */
package app.webview.bridge;

import com.ixreza.agent.android.webview.IxreZaJavaScriptBridge;

public final class JsBridgeHolder {

    public final static IxreZaJavaScriptBridge instance;

    static {
        instance = new IxreZaJavaScriptBridge((byte) 0);
    }

    public static IxreZaJavaScriptBridge getInstance() {
        return instance;
    }
}
