/*
 * Keeps one shared manager for the app's dialogs: a progress dialog shown and dismissed around
 * version checks, and permission confirm dialogs built from one layout. showSettingsGuide and
 * showPermissionRequest both go through showDialog, which fills in the message and then either
 * adds clickable agreement and privacy links or hides that line; the listener passed in answers
 * the buttons.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.telberio.smartcity.haolvshiapp.R;

import ui.dialog.ConfirmDialog;
import ui.dialog.ProgressDialog;

public class PermissionDialogManager {

    public static PermissionDialogManager instance;
    public ProgressDialog dialog;

    public static PermissionDialogManager getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the inner
        // check stops two threads from both creating one.
        if (instance == null) {
            synchronized (PermissionDialogManager.class) {
                if (instance == null) {
                    instance = new PermissionDialogManager();
                }
            }
        }
        return instance;
    }

    public void show(Context context) {
        // A new dialog is made whenever none is visible, so the given context is used rather than
        // one kept from an earlier call; while one is showing, show is called on it again.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new ProgressDialog(context);
            dialog.show();
        } else {
            dialog.show();
        }
    }

    /**
     * Dismisses a visible dialog and lets go of it, so its activity is not kept.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void showSettingsGuide(Context context) {
        String title = "温馨提示";
        String content = "请在设置-应用-示例应用-权限中开启存储空间、获取设备信息权限，以便示例应用获取您的存储权限提供文件读取，存储服务进行后续认证操作。" + "\n" + "如您不允许该权限，我们将无法为您提供服务，请谅解。";
        String cancel = "再想想";
        String submit = "去设置";

        // hideLinks true hides the link line and divider, so this guide shows only the message.
        showDialog(context, title, content, cancel, submit,
                true, new PermissionCallback(this, context));
    }

    /**
     * The caller's listener handles the result; the cancel text is empty.
     */
    public void showPermissionRequest(Context context, ConfirmDialog.OnConfirmListener listener) {
        String title = "我们将向您申请以下权限";
        String content = "为了向您提供优质服务，示例应用主要需要获取以下权限信息。系统将弹框提示，建议您允许相关的权限";
        String cancel = "";
        String submit = "我知道了";

        // hideLinks false adds the agreement and privacy links under the message.
        showDialog(context, title, content, cancel, submit,
                false, listener);
    }

    public void showDialog(Context context, String title, String content, String cancel, String submit, boolean hideLinks, ConfirmDialog.OnConfirmListener listener) {
        // A fresh layout is inflated on each call, so the link text appended below never builds up
        // across dialogs.
        View view= LayoutInflater.from(context).inflate(R.layout.dialog_content_permission,null);
        TextView infoTv = view.findViewById(R.id.header);
        TextView tipTv = view.findViewById(R.id.link);
        View divider = view.findViewById(R.id.divider);

        if (!hideLinks) {
            infoTv.setText(content);
            tipTv.append("为了更好的保障您的个人信息安全，您可在使用示例应用前仔细阅读");
            SpannableString agreement = new SpannableString("《服务协议》");
            // 设置协议详情富文本点击事件
            agreement.setSpan(new AgreementSpan(this, context), 0, agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipTv.append(agreement);
            tipTv.append("和");
            SpannableString privacy = new SpannableString("《隐私政策》");
            // 设置隐私条款详情富文本点击事件
            privacy.setSpan(new PrivacySpan(this, context), 0, privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipTv.append(privacy);

            tipTv.setMovementMethod(LinkMovementMethod.getInstance());//否则点击无反应
            tipTv.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明
            tipTv.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            infoTv.setText(content);
            tipTv.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }


        // The texts are set before show, so the dialog appears with its title and both button
        // labels.
        ConfirmDialog confirmDialog = new ConfirmDialog(context, R.style.commonDialog, view, listener);
        confirmDialog.setCancelText(cancel);
        confirmDialog.setSubmitText(submit);
        confirmDialog.setTitleText(title);
        confirmDialog.show();
    }
}
