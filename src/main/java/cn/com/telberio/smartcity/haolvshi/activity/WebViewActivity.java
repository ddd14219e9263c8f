/*
 * Shows a PAWebView page whose address, title and header visibility come from the launching
 * Intent. onCreate binds the views, shows the loading dialog and calls initWebView. initWebView
 * loads the url, then attaches the JS bridge, the chrome client, the view client and a setPageType
 * handler. As a WebPageListener, the activity shows or dismisses the shared dialog from
 * PermissionDialogManager on progress and finish callbacks. launchActivityForResult and
 * onActivityResult route album and camera results to the chrome client. Back handling steps
 * through page history, except on pages AppUrls treats as exit points, where two presses are
 * needed to leave.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import app.config.AppUrls;
import app.listeners.WebViewCallback;
import app.ui.DeviceReporter;
import app.ui.PermissionDialogManager;
import app.ui.VersionChecker;
import web.bridge.WebBridge;

import webclient.AppWebChromeClient;
import webclient.AppWebViewClient;
import webclient.WebPageListener;

import cn.com.telberio.smartcity.haolvshi.base.BaseActivity;
import cn.com.telberio.smartcity.haolvshi.web.PAWebView;
import cn.com.telberio.smartcity.haolvshiapp.R;

import com.tencent.smtt.sdk.WebView;
import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.instrumentation.Instrumented;

@Instrumented
public class WebViewActivity extends BaseActivity implements WebPageListener {

  @BindView(R.id.web_ll_header)
  public LinearLayoutCompat mLlHeader;
  @BindView(R.id.web_tv_title)
  public AppCompatTextView mTvTitle;
  @BindView(R.id.web_content)
  public PAWebView mWebView;

  public AppWebChromeClient chromeClient;
  public AppWebViewClient webViewClient;
  public WebBridge jsBridge;

  /**
   * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so the
   * first press on an exit page always shows the toast.
   */
  public long lastBackPressTime = 0;

  public String url;

  public String title;

  public String pageType = "";

  public boolean barShown = false;

  /**
   * Once the first page finishes this stays true, so onPageProgress only dismisses the dialog for
   * any later navigation in this activity.
   */
  public boolean pageFinished = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(WebViewActivity.class.getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);
    ButterKnife.bind(this);

    // The dialog is shown before any page starts loading. onPageProgress and onPageFinished are
    // what dismiss it.
    showLoading();

    initWebView();

    ActivityInfo.endTraceActivity(WebViewActivity.class.getName());
  }

  public final void initWebView() {
    DeviceReporter.reportDeviceInfo();

    // url is null when the caller adds no extra, as RoleActivity's login click does.
    this.url = getIntent().getStringExtra("url");
    this.title = getIntent().getStringExtra("title");
    this.barShown = getIntent().getBooleanExtra("isBarShow", false);

    if (barShown) {
      mLlHeader.setVisibility(View.VISIBLE);
      mTvTitle.setText(title);
    } else {
      mLlHeader.setVisibility(View.GONE);
    }

    // The agreement and privacy policy urls skip the update check. Every other url, including a
    // null one, runs VersionChecker with false.
    if (AppUrls.getAgreementUrl().equals(url) || AppUrls.getPrivacyPolicyUrl().equals(url)) {
      //不检查更新
    } else {
      new VersionChecker(this).checkVersion(false);
    }

    //启动加载页面
    mWebView.loadUrl(this.url);

    //注册js交互实例
    jsBridge = new WebBridge(this);
    // The bridge, both clients and the setPageType handler are attached after loadUrl has already
    // been called above.
    jsBridge.registerHandlers(mWebView);

    //客户端对象
    chromeClient = new AppWebChromeClient(this);
    mWebView.setWebChromeClient(chromeClient);

    //渲染对象
    webViewClient = new AppWebViewClient(this, mWebView);
    mWebView.setWebViewClient(webViewClient);

    //注册页面类型监听
    mWebView.registerHandler("setPageType", new WebViewCallback(this));
  }

  public final void showLoading() {
    PermissionDialogManager.getInstance().show(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the chrome client's two request codes are forwarded, together with data and resultCode.
    // Any other request code gets just the superclass handling.
    if (requestCode == AppWebChromeClient.REQUEST_CODE_ALBUM) {
      chromeClient.onAlbumResult(data, resultCode);
    } else if (requestCode == AppWebChromeClient.REQUEST_CODE_CAMERA) {
      chromeClient.onCameraResult(data, resultCode);
    }
  }

  @OnClick(R.id.web_iv_back)
  public void clickBack() {
    // The header back button walks page history first and closes the activity only when no history
    // is left. Unlike the hardware back key, it never goes through the exit check.
    if (mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      finish();
    }
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    //从栈中恢复之前保存的Url
    url = savedInstanceState.getString("url");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    //保存当前的url
    outState.putString("url", url);
  }

  @Override
  public void launchActivityForResult(Intent intent, int requestCode) {
    startActivityForResult(intent, requestCode);
  }

  @Override
  public void onDestroy() {
    // The web view is destroyed before the superclass teardown. The null check skips this when
    // unbind has already cleared the field.
    if (mWebView != null) {
      mWebView.destroy();
    }
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // The exit check comes before the history check. On a url that AppUrls marks as an exit
      // point, back never navigates within the page, even when history exists.
      if (AppUrls.isAppExit(mWebView.getUrl())) {
        handleBackPress();
        return true;
      } else if (mWebView.canGoBack()) {
        mWebView.goBack();
        return true;
      } else {
        // With no history left, the key goes to the superclass handling.
        return super.onKeyDown(keyCode, event);
      }
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public void onPageProgress(int newProgress) {
    // Example: progress 40 before the first finish shows the dialog. Progress of 98 or more, a
    // negative value, or any value after onPageFinished dismisses it.
    if (!pageFinished && newProgress >= 0 && newProgress < 98) {
      PermissionDialogManager.getInstance().show(this);
    } else {
      PermissionDialogManager.getInstance().dismiss();
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    pageFinished = true;
    //加载完成
    PermissionDialogManager.getInstance().dismiss();
  }

  // A second back press within two seconds exits the app
  public final void handleBackPress() {
    // Example: presses at 10000 ms and 11500 ms differ by 1500, so the second press exits. Presses
    // at 10000 ms and 12500 ms differ by 2500, so the second press only shows the toast again and
    // restarts the two-second window.
    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
      Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
      lastBackPressTime = System.currentTimeMillis();
    } else {
      finish();
      // System.exit(0) ends the whole process after finish, not just this activity.
      System.exit(0);
    }
  }

  /**
   * Writes the page type onto the given activity and returns its argument unchanged.
   */
  public static String setPageType(WebViewActivity activity, String pageType) {
    activity.pageType = pageType;
    return pageType;
  }

  @Override
  public void finish() {
    super.finish();
    ActivityInfo.finishActivity(WebViewActivity.class.getName());
  }

  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(WebViewActivity.class.getName());
    super.onPause();
  }

  @Override
  public void onResume() {
    ActivityInfo.resumeActivity(WebViewActivity.class.getName(), WebViewActivity.class.getName());
    super.onResume();
    ActivityInfo.endResumeTrace(WebViewActivity.class.getName());
  }

  @Override
  public void onStart() {
    ActivityInfo.onStartTrace(WebViewActivity.class.getName());
    super.onStart();
    ActivityInfo.endStartTrace(WebViewActivity.class.getName());
  }

  @Override
  public void onStop() {
    super.onStop();
    ActivityInfo.stopActivity();
  }
}
