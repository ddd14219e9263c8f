/*
 * Holds one WebViewMessenger, created in the static initializer; its start must still be called
 * before posting.
 */
package app.webview.bridge;

public final class WebViewMessengerHolder {

    public final static WebViewMessenger instance;

    static {
        instance = new WebViewMessenger((byte) 0);
    }

    public static WebViewMessenger getInstance() {
        return instance;
    }
}
