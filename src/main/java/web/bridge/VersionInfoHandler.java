package web.bridge;

import android.util.Log;

import c.b.a.b.a_2;
import c.b.a.b.g_2;

import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class VersionInfoHandler implements a_2 {

    public final WebBridge bridge;

    public VersionInfoHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void a(String data, g_2 function) {
        Log.i("WebNative", "handler = nativeTest, data from web = " + data);
        JSONObject object = new JSONObject();
        try {
            object.put("version", com.blankj.utilcode.util.AppUtils.getAppInfo().getVersionName());
            function.a(JSONObjectInstrumentation.toString(object));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
