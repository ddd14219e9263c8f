/*
 * Uploads a set of device details to the server until one upload is accepted: it skips when
 * LegalPrefs already says recorded, otherwise posts the details as JSON. SuccessListener sets that
 * flag only on responseCode "0", so failed or rejected uploads are sent again on the next call.
 */
package app.ui;

import app.config.AppUrls;
import app.net.RequestBuilder;
import app.net.RequestFactory;

import com.ixreza.agent.android.instrumentation.Instrumented;
import com.ixreza.agent.android.instrumentation.JSONObjectInstrumentation;

import com.blankj.utilcode.util.DeviceUtils;

import java.util.WeakHashMap;

import org.json.JSONObject;

import storage.prefs.LegalPrefs;

@Instrumented
public class DeviceReporter {

    public static void reportDeviceInfo() {
        // Early exit once a previous upload was accepted.
        if (LegalPrefs.isRecorded()) {
            return;
        }

        // 提取设备信息
        WeakHashMap<String, String> deviceInfo = new WeakHashMap<>();
        deviceInfo.put("sdkVersionName", DeviceUtils.getSDKVersionName());
        deviceInfo.put("sdkVersionCode", String.valueOf(DeviceUtils.getSDKVersionCode()));
        deviceInfo.put("androidId", DeviceUtils.getAndroidID());
        deviceInfo.put("manufacturer", DeviceUtils.getManufacturer());
        deviceInfo.put("model", DeviceUtils.getModel());
        deviceInfo.put("uniqueDeviceId", DeviceUtils.getUniqueDeviceId());

        RequestBuilder builder = RequestFactory.create();
        builder.setUrl(AppUrls.getSaveDeviceInfoUrl());
        // The body is a JSON object of the six string fields, for example
        // {"model":"...","sdkVersionCode":"30",...}; the SDK code is turned into text first.
        builder.setBody(JSONObjectInstrumentation.toString(new JSONObject(deviceInfo)));
        builder.setSuccessCallback(new SuccessListener());
        builder.setFailureCallback(new FailureListener());
        builder.setErrorCallback(new DeviceLogListener());
        builder.build().execute();
    }
}
