/*
 * Connects WebViewActivity's views. The constructor fills the activity's header, title and web
 * view fields, looking each up by id and type. It attaches a BackClickListener to the back button
 * and keeps that view so unbind can detach it. unbind clears the activity's fields and the
 * listener.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import app.listeners.BackClickListener;

import cn.com.telberio.smartcity.haolvshi.web.PAWebView;
import cn.com.telberio.smartcity.haolvshiapp.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  public WebViewActivity target;

  public View backView;

  public WebViewActivity_ViewBinding(final WebViewActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if a view is missing or has a different class, so binding stops
    // at the first id that does not match the layout.
    target.mLlHeader = Utils.findRequiredViewAsType(source, R.id.web_ll_header, "field 'mLlHeader'", LinearLayoutCompat.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.web_tv_title, "field 'mTvTitle'", AppCompatTextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_content, "field 'mWebView'", PAWebView.class);
    view = Utils.findRequiredView(source, R.id.web_iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new BackClickListener(this, target));
  }

  @Override
  public void unbind() {
    // target is copied to a local first, so the activity's fields can still be cleared after
    // this.target is set to null. A second unbind throws instead.
    WebViewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLlHeader = null;
    target.mTvTitle = null;
    // After this, WebViewActivity.onDestroy sees a null mWebView and skips destroy.
    target.mWebView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
