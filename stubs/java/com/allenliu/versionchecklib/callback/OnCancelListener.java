package com.allenliu.versionchecklib.callback;

/**
 * Stand-in for the version-check library (no registry serves it): the user cancelled the update
 * dialog.
 */
public interface OnCancelListener {
    void onCancel();
}
