/*
 * Logs "failure" under the "device" tag when the upload fails; the recorded flag stays unset, so
 * the next report sends again.
 */
package app.ui;

import android.util.Log;

import app.net.callback.FailureCallback;

/**
 * 上传数据 失败回调
 */
public final class FailureListener implements FailureCallback {
    @Override
    public void onFailure() {
        Log.i("device","failure");
    }
}
