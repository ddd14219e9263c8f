/*
 * Debounced click handler that forwards every accepted click to RoleActivity.clickBusiness,
 * ignoring which view was clicked.
 */
package app.listeners;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity;
import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity_ViewBinding;

/**
 * 防抖点击监听，转发给 RoleActivity#clickBusiness
 */
public class BusinessClickListener extends DebouncingOnClickListener {
    /**
     * Held with the activity but not read here; only the activity field drives doClick.
     */
    public final RoleActivity_ViewBinding binding;
    public final RoleActivity activity;

    public BusinessClickListener(RoleActivity_ViewBinding binding, RoleActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.clickBusiness();
    }
}
