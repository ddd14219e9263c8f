/*
 * Debounced click handler that sends every accepted click to RoleActivity.clickLogin, whatever
 * view raised it.
 */
package app.listeners;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity;
import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity_ViewBinding;

/**
 * 防抖点击监听，转发给 RoleActivity#clickLogin
 */
public class LoginClickListener extends DebouncingOnClickListener {
    /**
     * Kept with the activity but never read; doClick relies only on the activity.
     */
    public final RoleActivity_ViewBinding binding;
    public final RoleActivity activity;

    public LoginClickListener(RoleActivity_ViewBinding binding, RoleActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.clickLogin();
    }
}
