package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import d.a.a.a.a_2;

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
        // Declining finishes the host, so context must be an Activity or the cast throws.
        if (confirm) {
            a_2.c();
        } else {
            ((Activity) context).finish();
        }
    }
}
