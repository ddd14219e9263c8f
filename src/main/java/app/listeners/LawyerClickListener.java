/*
 * Debounced click handler that sends every accepted click to RoleActivity.clickLawyer, whatever
 * view raised it.
 */
package app.listeners;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity;
import cn.com.telberio.smartcity.haolvshi.activity.RoleActivity_ViewBinding;

/**
 * 防抖点击监听，转发给 RoleActivity#clickLawyer
 */
public class LawyerClickListener extends DebouncingOnClickListener {
    /**
     * Held next to the activity but never read; doClick relies only on the activity.
     */
    public final RoleActivity_ViewBinding binding;
    public final RoleActivity activity;

    public LawyerClickListener(RoleActivity_ViewBinding binding, RoleActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        this.activity.clickLawyer();
    }
}
