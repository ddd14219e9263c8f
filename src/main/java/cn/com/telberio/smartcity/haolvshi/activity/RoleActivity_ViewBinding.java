/*
 * Connects RoleActivity's four clickable views to listeners. The constructor looks up each
 * required view by id under the given root, keeps it in a field, and installs a listener built
 * from this binding and the target. unbind reverses all of that. The view fields are what let
 * unbind detach each listener, and a null target marks a binding that has already been cleared.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import app.listeners.BusinessClickListener;
import app.listeners.ComplianceClickListener;
import app.listeners.LawyerClickListener;
import app.listeners.LoginClickListener;

import cn.com.telberio.smartcity.haolvshiapp.R;

public class RoleActivity_ViewBinding implements Unbinder {
  public RoleActivity target;

  public View lawyerView;

  public View complianceView;

  public View businessView;

  public View loginView;

  public RoleActivity_ViewBinding(final RoleActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent from the layout. The description string names the
    // handler method in that failure message.
    view = Utils.findRequiredView(source, R.id.role_ll_lawyer, "method 'clickLawyer'");
    lawyerView = view;
    view.setOnClickListener(new LawyerClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.role_ll_compliance, "method 'clickCompliance'");
    complianceView = view;
    view.setOnClickListener(new ComplianceClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.role_ll_business, "method 'clickBusiness'");
    businessView = view;
    view.setOnClickListener(new BusinessClickListener(this, target));
    view = Utils.findRequiredView(source, R.id.role_tv_login, "method 'clickLogin'");
    loginView = view;
    view.setOnClickListener(new LoginClickListener(this, target));
  }

  @Override
  public void unbind() {
    // A second unbind throws because the first call nulled target. Clearing target first means the
    // failure happens before any listener is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each listener is removed before its field is cleared, so the view no longer holds a listener
    // that refers to this binding and the activity.
    lawyerView.setOnClickListener(null);
    lawyerView = null;
    complianceView.setOnClickListener(null);
    complianceView = null;
    businessView.setOnClickListener(null);
    businessView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
