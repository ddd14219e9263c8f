/*
 * Handles the buttons of the settings-guide dialog: confirming opens this app's system settings
 * page so the user can grant permissions, and cancelling finishes the activity, so the context
 * must be an Activity.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.blankj.utilcode.util.AppUtils;

import ui.dialog.ConfirmDialog;

public class PermissionCallback implements ConfirmDialog.OnConfirmListener {

    public final PermissionDialogManager owner;
    public final Context context;

    public PermissionCallback(PermissionDialogManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onResult(Dialog dialog, boolean confirm) {
        if (confirm) {
            AppUtils.launchAppDetailsSettings();
        } else {
            ((Activity) context).finish();
        }
    }
}
