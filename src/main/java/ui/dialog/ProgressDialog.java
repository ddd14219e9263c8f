/*
 * Loading dialog whose animated indicator is started and stopped together with the dialog's show
 * and dismiss.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telberio.smartcity.haolvshiapp.R;

import com.wang.avi.AVLoadingIndicatorView;

/**
 * 等待加载式Dialog
 */

public class ProgressDialog extends Dialog {

    public RelativeLayout background;
    public TextView messageView;
    public AVLoadingIndicatorView indicator;

    /**
     * Falls back to the MyDialogStyle theme.
     */
    public ProgressDialog(Context context) {
        this(context, R.style.MyDialogStyle);
    }

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        // A transparent window background leaves only the loading layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The content is set in the constructor rather than onCreate, so the view lookups below
        // already find their views.
        setContentView(R.layout.layout_loading);
        background = findViewById(R.id.loadingbg);
        indicator = findViewById(R.id.avi);
        messageView = findViewById(R.id.message);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the animation once the dialog is gone, so it does not keep running while hidden.
        indicator.hide();
    }

    @Override
    public void show() {
        super.show();
        indicator.show();
    }
}
