/*
 * Links the permission rationale dialog to a PermissionsDispatcher request. Confirming proceeds
 * with the pending request and declining cancels it. The dialog is not dismissed here, and the
 * stored activity is never read.
 */
package app.permission;

import android.app.Dialog;

import cn.com.telberio.smartcity.haolvshi.base.PermissionActivity;

import permissions.dispatcher.PermissionRequest;

import ui.dialog.ConfirmDialog;

/**
 * 权限弹窗的点击监听器
 */
public class PermissionDialogListener implements ConfirmDialog.OnConfirmListener {

    public final PermissionActivity activity;
    public final PermissionRequest callback;

    public PermissionDialogListener(PermissionActivity activity, PermissionRequest callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Exactly one of proceed or cancel runs for each delivered result, chosen by the dialog's
     * boolean outcome.
     */
    @Override
    public void onResult(Dialog dialog, boolean doProceed) {
        // 确认时继续权限申请，否则取消
        if (doProceed) {
            this.callback.proceed();
        } else {
            this.callback.cancel();
        }
    }
}
