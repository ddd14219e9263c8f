/*
 * Logs the message of an error from the device-info upload under the "device" tag, leaving the
 * recorded flag unset.
 */
package app.ui;

import android.util.Log;

import app.net.callback.ErrorCallback;

/**
 * 上传数据 回调
 */
public final class DeviceLogListener implements ErrorCallback {
    @Override
    public void onError(int errCode, String errorMessage) {
       Log.i("device",errorMessage);
    }
}
