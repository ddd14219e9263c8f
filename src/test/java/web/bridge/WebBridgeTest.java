/*
 * Starts WebViewActivity on the home URL against the test backend, then feeds bridge messages to
 * the screen's WebViewClient as page navigations. message builds the encoded bridge URL and send
 * passes it through shouldOverrideUrlLoading. send reads the answer back from the last script the
 * view evaluated. Each test checks one handler's effect: the callback answer, the app name, the
 * started screen, the page type, finishing, or a request to the backend. HaolvshiApp.appName is
 * static, so it is restored after each test.
 */
package web.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppUrls;
import cn.com.telberio.smartcity.haolvshi.BackendRule;
import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;
import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;
import cn.com.telberio.smartcity.haolvshi.web.PAWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** Page messages reach the handler registered under their name; answers go back to the page. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

  @Rule public final BackendRule env = new BackendRule();

  WebViewActivity activity;
  WebView view;
  ShadowWebView shadow;

  @Before
  public void openHome() {
    // Served before the activity is built, so the version the handlers see is 1.0.0.
    env.backend.serve("lawyer-auth-app/static/apk/version.json",
        "{\"android\":{\"version\":\"1.0.0\",\"downloadUrl\":\"\",\"isForce\":false}}");
    Intent intent = new Intent().putExtra("url", AppUrls.getHomeUrl());
    // setup() takes the activity through create, start and resume, so the web view and its client
    // exist before any message is sent.
    activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    view = (WebView) activity.mWebView.getView();
    shadow = shadowOf(view);
  }

  @After
  public void restoreAppName() {
    HaolvshiApp.appName = "示例应用";
  }

  /**
   * For ("nativeTest", "hello", "cb_1") this gives BRIDGE_URL plus the URI-encoded JSON holding
   * those three values; a null callbackId leaves that key out.
   */
  static String message(String name, String data, String callbackId) throws Exception {
    JSONObject message = new JSONObject().put("handlerName", name).put("data", data);
    if (callbackId != null) {
      message.put("callbackId", callbackId);
    }
    return PAWebView.BRIDGE_URL + Uri.encode(message.toString());
  }

  /** Sends the message as the page's navigation does on current devices, and returns the answer. */
  JSONObject send(String name, String data, String callbackId) throws Exception {
    Uri url = Uri.parse(message(name, data, callbackId));
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return url; }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
    // true means the client took the bridge URL as a message instead of letting the view load it.
    assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, request));
    String script = shadow.getLastEvaluatedJavascript();
    String prefix = "WebViewJavascriptBridge._handleMessageFromNative(";
    if (script == null || !script.startsWith(prefix)) {
      return null;
    }
    // Drops the prefix and the two characters that close the call, leaving the JSON argument.
    return new JSONObject(script.substring(prefix.length(), script.length() - 2));
  }

  @Test
  public void handlersAnswerThePageCallback() throws Exception {
    JSONObject answer = send("nativeTest", "hello", "cb_1");
    assertEquals("cb_1", answer.getString("responseId"));
    assertEquals("success", answer.getString("responseData"));

    answer = send("getLoginInfo", "张律师", "cb_2");
    assertEquals("success", answer.getString("responseData"));
    assertEquals("张律师", HaolvshiApp.getAppName());

    // responseData is itself a JSON string, so it is parsed again to read the version served in
    // openHome.
    answer = send("getVersionInfo", "", "cb_3");
    assertEquals("cb_3", answer.getString("responseId"));
    assertEquals("1.0.0", new JSONObject(answer.getString("responseData")).getString("version"));

    WebViewClient client = shadow.getWebViewClient();
    // An ordinary page URL through the String overload returns false, so the view loads it.
    assertFalse(client.shouldOverrideUrlLoading(view, AppUrls.getAgreementUrl()));
  }

  @Test
  public void openWebStartsAPageUnderTheHostOrAsGiven() throws Exception {
    send("openWeb", "{\"url\":\"lawyer-auth-app/#/cert\",\"title\":\"认证\",\"isBarShow\":true}", null);
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(env.backend.baseUrl() + "lawyer-auth-app/#/cert", page.getStringExtra("url"));
    assertEquals("认证", page.getStringExtra("title"));
    assertTrue(page.getBooleanExtra("isBarShow", false));

    send("openWeb", "{\"url\":\"https://other.example/a\",\"isExternal\":true}", null);
    assertEquals("https://other.example/a", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
  }

  @Test
  public void setPageTypeStoresItAndCloseWebClosesTheScreen() throws Exception {
    send("setPageType", "home", null);
    assertEquals("home", activity.pageType);
    assertFalse(activity.isFinishing());
    send("closeWeb", "", null);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void checkVersionOnRequestReportsLatestVersion() throws Exception {
    // Waits until at least two requests have arrived, then clears the log so that index 0 below is
    // the checkVersion request.
    BackendRule.await(() -> env.backend.requests.size() >= 2);
    env.backend.requests.clear();
    send("checkVersion", "", "cb_4");
    BackendRule.await(() -> "您当前已经是最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("GET /lawyer-auth-app/static/apk/version.json", env.backend.requests.get(0));
  }
}
