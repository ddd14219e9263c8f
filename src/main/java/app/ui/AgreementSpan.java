/*
 * Clickable span for the service-agreement link in the permission dialog: a tap opens the
 * agreement page in WebViewActivity with the title bar shown, and drawing makes the text orange
 * with no underline.
 */
package app.ui;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.config.AppUrls;

import cn.com.telberio.smartcity.haolvshiapp.R;

public class AgreementSpan extends ClickableSpan {

    public final PermissionDialogManager owner;
    public final Context context;

    public AgreementSpan(PermissionDialogManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        // The cast requires the span's context to be an Activity, because openWebPage starts the
        // page from one.
        WebViewLauncher.openWebPage((Activity)context,AppUrls.getAgreementUrl(),"协议详情",true);
    }

    @Override
    public void updateDrawState(TextPaint ds){
        super.updateDrawState(ds);
        ds.setColor(ContextCompat.getColor(context, R.color.orange));    //设置文本颜色
        // 去掉下划线
        ds.setUnderlineText(false);
        ds.clearShadowLayer();
    }
}
