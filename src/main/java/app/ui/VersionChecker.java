/*
 * Starts a version check against the server's version.json with AllenVersionChecker. When
 * showToast is true it first shows the shared progress dialog and passes the flag to both
 * listeners, which dismiss it on failure, on cancel or on an up-to-date result.
 */
package app.ui;

import android.content.Context;

import app.config.AppUrls;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;

public class VersionChecker {

    public Context context;

    public VersionChecker(Context context) {
        this.context = context;
    }

    public static Context getContext(VersionChecker checker) {
        return checker.context;
    }

    public void checkVersion(boolean showToast) {
        if (showToast) {
            PermissionDialogManager.getInstance().show(context);
        }
        AllenVersionChecker.getInstance()
                .requestVersion()
                .setRequestUrl(AppUrls.getVersionUrl())
                .request(new VersionRequestListener(this, showToast))
                .setOnCancelListener(new VersionCancelListener(this, showToast))
                .executeMission(context);
    }
}
