/*
 * Debounced click handler for the web view screen's back control. Each click that
 * DebouncingOnClickListener lets through calls WebViewActivity.clickBack.
 */
package app.listeners;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;
import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity_ViewBinding;

/**
 * 返回监听器
 */
public class BackClickListener extends DebouncingOnClickListener {

    /**
     * Kept alongside the activity but never read by this class.
     */
    public final WebViewActivity_ViewBinding binding;
    public final WebViewActivity activity;

    public BackClickListener(WebViewActivity_ViewBinding binding,WebViewActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.clickBack();
    }
}
