/*
 * Role-selection screen that binds its click handlers with ButterKnife. Only the login handler
 * acts: it opens WebViewActivity. The lawyer, business and compliance handlers are empty. Because
 * it extends PermissionActivity it supplies onPermissionGranted, which does nothing here. The
 * lifecycle overrides wrap the superclass calls with ActivityInfo traces in the same pattern as
 * the other activities.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.telberio.smartcity.haolvshi.base.PermissionActivity;
import cn.com.telberio.smartcity.haolvshiapp.R;

import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class RoleActivity extends PermissionActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(RoleActivity.class.getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_role);
    // bind must follow setContentView, because the binding looks up required views in the inflated
    // layout and fails when they are not there.
    ButterKnife.bind(this);
    ActivityInfo.endTraceActivity(RoleActivity.class.getName());
  }

  @Override
  public void onPermissionGranted() {}

  @OnClick(R.id.role_tv_login)
  public void clickLogin() {
    // The Intent carries no url, title or isBarShow extras. WebViewActivity therefore reads a null
    // url and a false bar flag, and hides its header.
    startActivity(new Intent(this, WebViewActivity.class));
  }

  @OnClick(R.id.role_ll_lawyer)
  public void clickLawyer() {

  }

  @OnClick(R.id.role_ll_business)
  public void clickBusiness() {

  }

  @OnClick(R.id.role_ll_compliance)
  public void clickCompliance() {

  }

  @Override
  public void finish() {
    super.finish();
    ActivityInfo.finishActivity(RoleActivity.class.getName());
  }

  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(RoleActivity.class.getName());
    super.onPause();
  }

  @Override
  public void onResume() {
    ActivityInfo.resumeActivity(RoleActivity.class.getName(), RoleActivity.class.getName());
    super.onResume();
    ActivityInfo.endResumeTrace(RoleActivity.class.getName());
  }

  @Override
  public void onStart() {
    ActivityInfo.onStartTrace(RoleActivity.class.getName());
    super.onStart();
    ActivityInfo.endStartTrace(RoleActivity.class.getName());
  }

  @Override
  public void onStop() {
    super.onStop();
    ActivityInfo.stopActivity();
  }
}
