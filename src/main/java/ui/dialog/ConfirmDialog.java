/*
 * Builds a confirmation dialog around a caller-supplied view: the constructor inflates the shared
 * layout and puts the view in its container, the chained setters store title and button texts, and
 * onCreate applies them through initViews when the dialog is first created. Either button
 * dismisses the dialog and then reports true or false to the optional listener. Text setters only
 * take effect if called before the first show, since initViews reads them just once.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import cn.com.telberio.smartcity.haolvshiapp.R;

import com.ixreza.agent.android.harvest.crash.CrashTrail;
import com.ixreza.agent.android.instrumentation.Instrumented;

/**
 * 确认式dialog
 */

@Instrumented
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public TextView cancel;
    public TextView submit;
    public Context context;
    public LinearLayoutCompat container;
    public View contentView;
    /**
     * May be null; a button click then only dismisses the dialog.
     */
    public OnConfirmListener listener;
    public TextView titleView;
    public String titleText;
    public String cancelText;
    public String submitText;

    public ConfirmDialog(Context context, int themeResId, View view, OnConfirmListener listener) {
        super(context, themeResId);
        this.context = context;
        this.listener = listener;
        // Inflated with no parent here and only attached as the content view in onCreate.
        contentView = getLayoutInflater().inflate(R.layout.dialog_common_layout, null);
        container = contentView.findViewById(R.id.container);
        // The supplied view must not already have a parent, or addView throws.
        container.addView(view);
    }

    public ConfirmDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public ConfirmDialog setSubmitText(String submitText) {
        this.submitText = submitText;
        return this;
    }

    public ConfirmDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Records the click for crash tracing before it is handled.
        CrashTrail.getInstance().onClickEventEnter(v, ConfirmDialog.class);
        switch (v.getId()) {
            case R.id.cancel:
                // dismiss is called before the callback, so the listener runs on an already
                // dismissed dialog.
                dismiss();
                if (listener != null) {
                    listener.onResult(this, false);
                }
                break;
            case R.id.submit:
                dismiss();
                if (listener != null) {
                    listener.onResult(this, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        // Touching outside leaves the dialog open.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    public final void initViews() {
        titleView = findViewById(R.id.title);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(this);
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        // A button with null or empty text is hidden, so a dialog given only setSubmitText shows a
        // single confirm button.
        if (!TextUtils.isEmpty(submitText)) {
            submit.setText(submitText);
            submit.setVisibility(View.VISIBLE);
        } else {
            submit.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cancelText)) {
            cancel.setText(cancelText);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }

        // With no title text the layout's own title text stays.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
    }

    /**
     * confirm is true for the submit button and false for cancel.
     */
    public interface OnConfirmListener {
        void onResult(Dialog dialog, boolean confirm);
    }

}
