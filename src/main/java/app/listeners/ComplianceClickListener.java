/*
 * Debounced click handler that forwards every accepted click to RoleActivity.clickCompliance,
 * ignoring which view was clicked.
 */
package app.listeners;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity;
import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity_ViewBinding;

/**
 * 防抖点击监听，转发给 RoleActivity#clickCompliance
 */
public class ComplianceClickListener extends DebouncingOnClickListener {
    /**
     * Stored alongside the activity but not read here; doClick uses only the activity.
     */
    public final RoleActivity_ViewBinding binding;
    public final RoleActivity activity;

    public ComplianceClickListener(RoleActivity_ViewBinding binding, RoleActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.clickCompliance();
    }
}
