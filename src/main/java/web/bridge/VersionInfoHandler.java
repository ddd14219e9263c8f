/*
 * Bridge handler that answers the page with a JSON object whose version key holds the installed
 * app's version name.
 */
package web.bridge;

import android.util.Log;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class VersionInfoHandler implements BridgeHandler {

    public final WebBridge bridge;

    public VersionInfoHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void handle(String data, BridgeCallback function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        JSONObject object = new JSONObject();
        // If put throws, nothing is sent and the page gets no answer.
        try {
            object.put("version", com.blankj.utilcode.util.AppUtils.getAppInfo().getVersionName());
            // The object is turned into text through the instrumentation helper rather than its
            // own toString.
            function.respond(JSONObjectInstrumentation.toString(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
