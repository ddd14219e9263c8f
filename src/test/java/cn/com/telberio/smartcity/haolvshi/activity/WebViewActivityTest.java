/*
 * Exercises WebViewActivity under Robolectric: which URL it loads, when its loading dialog shows
 * and hides, how back walks the web history, how file-chooser results reach the page's callback,
 * and how the URL survives saved state. Tests launch the activity with an intent carrying url,
 * title and isBarShow extras. They then drive it through the shadow of the platform WebView that
 * mWebView wraps, calling the chrome and web clients' callbacks by hand. The loading dialog is
 * read from the PermissionDialogManager singleton's dialog field. The update check shows up as a
 * request line recorded by the BackendRule backend.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import static cn.com.telberio.smartcity.haolvshi.BackendRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import app.config.AppUrls;
import app.ui.PermissionDialogManager;
import cn.com.telberio.smartcity.haolvshi.BackendRule;
import cn.com.telberio.smartcity.haolvshiapp.R;
import webclient.AppWebChromeClient;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web container: page, loading dialog, back navigation, file chooser, saved url. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

  /**
   * The request line as the backend records it; whether it appears tells if the activity checked
   * for an update.
   */
  static final String VERSION_JSON = "GET /lawyer-auth-app/static/apk/version.json";

  @Rule public final BackendRule env = new BackendRule();

  /**
   * Builds the launch intent with the three extras these tests give the activity.
   */
  static Intent page(String url, String title, boolean bar) {
    return new Intent().putExtra("url", url).putExtra("title", title).putExtra("isBarShow", bar);
  }

  static ActivityController<WebViewActivity> open(Intent intent) {
    // setup() runs create, start and resume and makes the activity visible, so the first URL has
    // already been loaded when it returns.
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
  }

  static ShadowWebView web(WebViewActivity activity) {
    // getView is cast to the platform WebView, so its shadow can report the loaded URL, the
    // installed clients and the goBack count.
    return shadowOf((android.webkit.WebView) activity.mWebView.getView());
  }

  /**
   * Loading means the manager's dialog exists and is showing; the manager is a singleton, so a
   * dialog left showing by another screen would count too.
   */
  static boolean loading() {
    Dialog dialog = PermissionDialogManager.getInstance().dialog;
    return dialog != null && dialog.isShowing();
  }

  @Test
  public void homeLoadsWithLoadingDialogUntilFinishedAndChecksVersion() {
    String home = AppUrls.getHomeUrl();
    // the installed version: an update offer would close the loading dialog
    env.backend.serve("lawyer-auth-app/static/apk/version.json", "{\"android\":{\"version\":\"1.0.0\",\"downloadUrl\":\"\",\"isForce\":false}}");
    // Home page with the bar off: header gone, home URL loaded, loading dialog up.
    WebViewActivity activity = open(page(home, "", false)).get();
    assertEquals(View.GONE, activity.findViewById(R.id.web_ll_header).getVisibility());
    assertEquals(home, web(activity).getLastLoadedUrl());
    assertTrue(loading());
    // The version request arrives asynchronously, so the test polls until the backend has logged
    // it.
    await(() -> env.backend.requests.contains(VERSION_JSON));

    android.webkit.WebView view = (android.webkit.WebView) activity.mWebView.getView();
    // Progress 50 keeps the dialog, 98 hides it and a later 60 shows it again, so the cutoff lies
    // above 60 and at or below 98, and each progress report decides again.
    web(activity).getWebChromeClient().onProgressChanged(view, 50);
    assertTrue(loading());
    web(activity).getWebChromeClient().onProgressChanged(view, 98);
    assertFalse(loading());
    web(activity).getWebChromeClient().onProgressChanged(view, 60);
    assertTrue(loading());
    // onPageFinished hides the dialog, sets pageFinished and evaluates a script that mentions
    // WebViewJavascriptBridge.
    web(activity).getWebViewClient().onPageFinished(view, home);
    assertFalse(loading());
    assertTrue(activity.pageFinished);
    assertTrue(web(activity).getLastEvaluatedJavascript().contains("WebViewJavascriptBridge"));
  }

  @Test
  public void agreementPageShowsHeaderAndSkipsVersionCheck() throws InterruptedException {
    String agreement = AppUrls.getAgreementUrl();
    WebViewActivity activity = open(page(agreement, "协议详情", true)).get();
    assertEquals(View.VISIBLE, activity.mLlHeader.getVisibility());
    assertEquals("协议详情", activity.mTvTitle.getText().toString());
    assertEquals(agreement, web(activity).getLastLoadedUrl());
    // There is no request to wait for here, so the test waits a fixed 300 ms and drains the main
    // looper before checking that no version request came.
    Thread.sleep(300);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertFalse(env.backend.requests.contains(VERSION_JSON));
  }

  @Test
  public void headerBackAndBackKeyWalkHistoryThenClose() {
    WebViewActivity activity = open(page(AppUrls.getAgreementUrl(), "协议详情", true)).get();
    // With history available, both the header back button and the back key go back in the page
    // instead of closing it.
    web(activity).setCanGoBack(true);
    activity.findViewById(R.id.web_iv_back).performClick();
    assertEquals(1, web(activity).getGoBackInvocations());
    // onKeyDown returns true, so the key is consumed.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(2, web(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    web(activity).setCanGoBack(false);
    // Idling first lets the debounce from the earlier click expire; otherwise this click would be
    // dropped.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    activity.findViewById(R.id.web_iv_back).performClick();
    assertTrue(activity.isFinishing());
    // lets the click debounce (static, shared by every screen) re-enable clicks
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  @Test
  public void exitPageAsksForSecondBack() {
    // With the isAppExit=true query, back shows the second-press toast instead of going back, even
    // though history exists.
    WebViewActivity activity = open(page(AppUrls.getHomeUrl() + "?isAppExit=true", "", false)).get();
    web(activity).setCanGoBack(true);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    assertEquals(0, web(activity).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  /**
   * Stands in for the page's callback; called tells a delivered null apart from no delivery at
   * all.
   */
  static class Chosen<T> implements ValueCallback<T> {
    T value;
    boolean called;

    @Override
    public void onReceiveValue(T v) {
      value = v;
      called = true;
    }
  }

  /**
   * Minimal chooser parameters for an image request; capture selects the camera path over the
   * album path.
   */
  static WebChromeClient.FileChooserParams params(boolean capture) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  @Test
  public void fileChooserResultsFromAlbumAndCameraGoBackToThePage() {
    WebViewActivity activity = open(page(AppUrls.getAgreementUrl(), "", false)).get();

    Chosen<Uri[]> album = new Chosen<>();
    // The album path starts ACTION_GET_CONTENT for a result, and the returned data URI reaches the
    // callback as a one-element array.
    activity.chromeClient.onShowFileChooser(activity.mWebView, album, params(false));
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    Uri photo = Uri.parse("content://media/external/images/media/7");
    // Uses the request code of the started intent, so the result matches the open chooser.
    activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, album.value);

    Chosen<Uri[]> camera = new Chosen<>();
    activity.chromeClient.onShowFileChooser(activity.mWebView, camera, params(true));
    ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
    assertEquals(AppWebChromeClient.REQUEST_CODE_CAMERA, shot.requestCode);
    // A camera result that carries only a small bitmap under data still reaches the page as a file
    // URI.
    Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    activity.onActivityResult(shot.requestCode, Activity.RESULT_OK, thumbnail);
    assertEquals("file", camera.value[0].getScheme());

    Chosen<Uri> cancelled = new Chosen<>();
    // The older single-URI variant; a cancelled album result still calls its callback, with null.
    activity.chromeClient.openFileChooser(cancelled, "image/*", "");
    activity.onActivityResult(AppWebChromeClient.REQUEST_CODE_ALBUM, Activity.RESULT_CANCELED, null);
    assertTrue(cancelled.called);
    assertNull(cancelled.value);
  }

  @Test
  public void urlSurvivesSavedAndRestoredState() {
    String url = AppUrls.getAgreementUrl();
    ActivityController<WebViewActivity> first = open(page(url, "", false));
    Bundle state = new Bundle();
    // The url is saved under the same key as the launch extra.
    first.saveInstanceState(state);
    assertEquals(url, state.getString("url"));

    // The restored activity gets an empty intent, so its url can only come from the saved bundle.
    WebViewActivity restored = Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup(state).get();
    assertEquals(url, restored.url);
  }
}
