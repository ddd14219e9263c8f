/*
 * When the user cancels the update, dismisses the shared progress dialog, but only if the check
 * was started with showToast, the case that showed it.
 */
package app.ui;

import com.allenliu.versionchecklib.callback.OnCancelListener;

public class VersionCancelListener implements OnCancelListener {

    public final VersionChecker owner;
    public final boolean dismissOnCancel;

    public VersionCancelListener(VersionChecker owner, boolean dismissOnCancel) {
        this.owner = owner;
        this.dismissOnCancel = dismissOnCancel;
    }

    @Override
    public void onCancel() {
        if (dismissOnCancel) {
            PermissionDialogManager.getInstance().dismiss();
        }
    }
}
