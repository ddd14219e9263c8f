/*
 * Reads the server's version answer and decides whether to offer an update. The JSON's android
 * object gives version, downloadUrl, isForce and content; a version that differs from the
 * installed one yields UIData for the update dialog, while an equal version or an unreadable
 * answer returns null. Force updates add a listener that finishes the activity after the update is
 * cancelled.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.config.ConfigHelper;
import app.config.ConfigKey;

import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import com.blankj.utilcode.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionRequestListener implements RequestVersionListener {

    public final VersionChecker owner;
    public final boolean showToast;

    public VersionRequestListener(VersionChecker owner, boolean showToast) {
        this.owner = owner;
        this.showToast = showToast;
    }

    @Override
    public void onRequestVersionFailure(String message) {
        if (showToast) {
            PermissionDialogManager.getInstance().dismiss();
        }
    }

    @Override
    public UIData onRequestVersionSuccess(DownloadBuilder downloadBuilder, String result) {
        String version = "";
        String url = "";
        String content = "";
        Log.i("===result===", result);
        boolean forceUpdate = false;
        try {
            JSONObject object = new JSONObject(result);
            // Example: {"android":{"version":"1.3.0","downloadUrl":"apk/app.apk","isForce":false}}
            // fills version, url and forceUpdate, and content stays empty unless present.
            if (object.has("android")) {
                JSONObject androidInfo = object.getJSONObject("android");
                if (androidInfo.has("version")) {
                    version = androidInfo.getString("version");
                    // downloadUrl 与 isForce 缺失时不再读取 content
                    url = androidInfo.getString("downloadUrl");
                    forceUpdate = androidInfo.getBoolean("isForce");
                }
                if (androidInfo.has("content")) {
                    content = androidInfo.getString("content");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // An answer that can't be read, or lacks downloadUrl or isForce, counts as a failed request.
            onRequestVersionFailure(e.getMessage());
            return null;
        }
        // Any difference counts as an update, including an older remote version. For example,
        // local "1.2.0" against remote "1.1.0" still offers the update.
        String localVersion = AppUtils.getAppVersionName();
        if (!localVersion.equals(version)) {
            // Dismissed before the update data is returned, whatever showToast is; when no dialog
            // is showing, dismiss only clears the field.
            PermissionDialogManager.getInstance().dismiss();
            if (forceUpdate) {
                // Only force updates get this listener; it finishes the activity held by the
                // checker, so that context must be an Activity.
                downloadBuilder.setForceUpdateListener(() -> {
                    // 强制更新时,取消更新后的操作
                    ((Activity)VersionChecker.getContext(owner)).finish();
                });
            }
            if (TextUtils.isEmpty(content)) {
                content = "您有app要更新啦";
            }
            return UIData.create().setTitle("App更新").setContent(content)
                    .setDownloadUrl(String.valueOf((Object) ConfigHelper.getValue(ConfigKey.API_HOST)) + url);
        } else {
            // A matching version shows the toast only when the check was started with showToast;
            // otherwise nothing is shown.
            if (showToast) {
                Toast.makeText(VersionChecker.getContext(owner), "您当前已经是最新版本，无需更新", Toast.LENGTH_SHORT).show();
                PermissionDialogManager.getInstance().dismiss();
            }
        }
        return null;
    }
}
