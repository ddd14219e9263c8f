package app.ui;

import app.config.AppUrls;
import app.net.RequestBuilder;
import app.net.RequestFactory;

import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import d.a.a.a.b_2;

import java.util.WeakHashMap;

import org.json.JSONObject;

import storage.prefs.LegalPrefs;

@Instrumented
public class DeviceReporter {

    public static void reportDeviceInfo() {
        // Reports once. After a successful upload, the flag stops every later call.
        if (LegalPrefs.isRecorded()) {
            return;
        }

        // 提取设备信息
        WeakHashMap<String, String> deviceInfo = new WeakHashMap<>();
        deviceInfo.put("sdkVersionName", b_2.k());
        deviceInfo.put("sdkVersionCode", String.valueOf(b_2.j()));
        deviceInfo.put("androidId", b_2.a());
        deviceInfo.put("manufacturer", b_2.h());
        deviceInfo.put("model", b_2.i());
        deviceInfo.put("uniqueDeviceId", b_2.l());

        RequestBuilder builder = RequestFactory.create();
        builder.setUrl(AppUrls.getSaveDeviceInfoUrl());
        // Body is one JSON object with a string field per entry.
        builder.setBody(JSONObjectInstrumentation.toString(new JSONObject(deviceInfo)));
        builder.setSuccessCallback(new SuccessListener());
        builder.setFailureCallback(new FailureListener());
        builder.setErrorCallback(new DeviceLogListener());
        // The flag is set only in SuccessListener, so a second call made before that reply sends
        // the data again.
        builder.build().execute();
    }
}
