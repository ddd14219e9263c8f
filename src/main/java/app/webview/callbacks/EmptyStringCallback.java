/*
 * ValueCallback from the com.tencent.smtt.sdk package that ignores the value it receives.
 */
package app.webview.callbacks;

import com.tencent.smtt.sdk.ValueCallback;

public final class EmptyStringCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String value) {
    }
}
