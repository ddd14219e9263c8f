/*
 * Handles the result of the splash screen's agreement dialog. Acceptance is saved through
 * LegalPrefs before startup continues, while refusal continues startup without saving anything.
 */
package app.listeners;

import android.app.Dialog;

import cn.com.telberio.smartcity.haolvshi.activity.SplashActivity;

import storage.prefs.LegalPrefs;

import ui.dialog.ConfirmDialog;

/**
 * 闪屏页对应的弹窗监听类
 */
public class SplashDialogListener implements ConfirmDialog.OnConfirmListener {

    public final SplashActivity splashActivity;

    public SplashDialogListener(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onResult(Dialog dialog, boolean result) {
        // Both branches call continueStartup, so the answer never blocks launch; only a true
        // result changes the stored flag.
        if (result) {
            LegalPrefs.setAgreed(true);
            splashActivity.continueStartup();
        } else {
            // 未同意时不保存同意状态，直接继续
            splashActivity.continueStartup();
        }
    }
}
