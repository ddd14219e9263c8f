/*
 * Marks the device info as recorded only when responseCode is "0"; org.json's getString also turns
 * a number 0 into "0". A body that isn't JSON or lacks responseCode throws JSONException, which is
 * printed and leaves the flag unset.
 */
package app.ui;

import android.util.Log;

import app.net.callback.SuccessCallback;

import org.json.JSONException;
import org.json.JSONObject;

import storage.prefs.LegalPrefs;

/**
 * 上传数据 回调
 */
public final class SuccessListener implements SuccessCallback {
    @Override
    public void onSuccess(String result) {
        Log.i("device",result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if("0".equals(jsonObject.getString("responseCode"))){
                LegalPrefs.setRecorded(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
