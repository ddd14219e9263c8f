/*
 * Drives the splash screen under Robolectric through its start-up branches: the first-run consent
 * dialog, the permission request and its result, the rationale dialog and the settings guide shown
 * after a denial. Each test builds a fresh SplashActivity, takes the latest dialog from
 * ShadowDialog, clicks its views by id and checks the intents the activity or application started.
 * BackendRule supplies the application, a local backend whose base URL the home URL is built from,
 * and awaitStarted for intents that arrive after a delay. Tests that skip consent set LegalPrefs'
 * agreed flag before building the activity, because consent is decided during setup.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import static cn.com.telberio.smartcity.haolvshi.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import app.config.AppUrls;
import cn.com.telberio.smartcity.haolvshi.BackendRule;
import cn.com.telberio.smartcity.haolvshiapp.R;
import storage.prefs.LegalPrefs;
import ui.dialog.ConfirmDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Splash: consent dialog, runtime permissions, then the home page one second later. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  /**
   * Both permissions the splash asks for; tests hand this array to onRequestPermissionsResult with
   * an equally long result array.
   */
  static final String[] PERMISSIONS =
      {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
  /**
   * Result arrays line up with PERMISSIONS by index, since grantResults[i] is the result for
   * permissions[i].
   */
  static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
  static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

  @Rule public final BackendRule env = new BackendRule();

  /**
   * Reads the text of a TextView inside the dialog; the cast fails if that id is some other kind
   * of view.
   */
  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  static void click(Dialog dialog, int id) {
    dialog.findViewById(id).performClick();
  }

  @Test
  public void firstRunConsentThenPermissionsThenHomeOneSecondLater() {
    // Both permissions are granted up front, so after consent the test feeds no permission result
    // and still expects the home page.
    shadowOf(env.app).grantPermissions(PERMISSIONS);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

    Dialog consent = ShadowDialog.getLatestDialog();
    assertTrue(consent instanceof ConfirmDialog && consent.isShowing());
    assertEquals("我们将向您申请以下权限", text(consent, R.id.title));
    assertTrue(text(consent, R.id.header).startsWith("为了向您提供优质服务"));
    assertTrue(text(consent, R.id.link).contains("《服务协议》和《隐私政策》"));
    assertEquals("我知道了", text(consent, R.id.submit));
    // The consent dialog has a single button: its cancel view is hidden.
    assertEquals(View.GONE, consent.findViewById(R.id.cancel).getVisibility());

    click(consent, R.id.submit);
    assertTrue(LegalPrefs.isAgreed());
    // Nothing starts right after the click; the home page comes only after a delay.
    assertNull(shadowOf(env.app).peekNextStartedActivity());

    // awaitStarted blocks until the WebViewActivity intent appears, so at least 900 ms of wall
    // time shows the one-second delay, with 100 ms of slack.
    long start = System.currentTimeMillis();
    Intent home = env.awaitStarted(WebViewActivity.class);
    assertTrue(System.currentTimeMillis() - start >= 900);
    assertEquals(env.backend.baseUrl() + "lawyer-auth-app/#/", home.getStringExtra("url"));
    // The default of true makes a missing extra fail, so the home page must say explicitly that
    // the header bar is hidden.
    assertFalse(home.getBooleanExtra("isBarShow", true));
    assertTrue(splash.isFinishing());
  }

  @Test
  public void consentLinksOpenAgreementAndPrivacyWithHeader() {
    Robolectric.buildActivity(SplashActivity.class).setup();
    // The agreed flag is unset in this test, so setup shows the consent dialog whose link line
    // holds the two clickable spans.
    TextView link = ShadowDialog.getLatestDialog().findViewById(R.id.link);
    Spanned text = (Spanned) link.getText();
    ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
    assertEquals(2, spans.length);
    String[] urls = {AppUrls.getAgreementUrl(), AppUrls.getPrivacyPolicyUrl()};
    // The loop pairs spans[i] with urls[i], so getSpans must return the agreement span before the
    // privacy span.
    for (int i = 0; i < 2; i++) {
      // onClick is called directly, without a LinkMovementMethod; each call must start one intent,
      // which getNextStartedActivity consumes before the next span.
      spans[i].onClick(link);
      Intent page = shadowOf(env.app).getNextStartedActivity();
      assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
      assertEquals(urls[i], page.getStringExtra("url"));
      assertEquals("协议详情", page.getStringExtra("title"));
      // Agreement pages show the header bar; the default of false makes a missing extra fail.
      assertTrue(page.getBooleanExtra("isBarShow", false));
    }
  }

  @Test
  public void laterStartSkipsConsentAndRequestsPermissions() {
    LegalPrefs.setAgreed(true);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // The message prints any dialog that shows up when none should.
    assertNull(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog());
    ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
    // Request code 0 is the code the tests later pass back to onRequestPermissionsResult.
    assertEquals(0, request.requestCode);
    assertEquals(2, request.requestedPermissions.length);

    // Robolectric delivers no permission result on its own, so the test calls the callback
    // directly with both permissions granted.
    splash.onRequestPermissionsResult(0, PERMISSIONS, GRANTED);
    env.awaitStarted(WebViewActivity.class);
    assertTrue(splash.isFinishing());
  }

  @Test
  public void deniedShowsSettingsGuideWhoseButtonsOpenSettingsOrClose() {
    LegalPrefs.setAgreed(true);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // The rationale flag is set only after setup, so the first request is not preceded by the
    // rationale dialog.
    shadowOf(env.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
    splash.onRequestPermissionsResult(0, PERMISSIONS, DENIED);

    Dialog guide = ShadowDialog.getLatestDialog();
    assertEquals("温馨提示", text(guide, R.id.title));
    // The guide hides the link line that the consent dialog uses.
    assertEquals(View.GONE, guide.findViewById(R.id.link).getVisibility());
    assertEquals("去设置", text(guide, R.id.submit));
    // Clears intents started earlier, so getNextStartedActivity below returns the one the guide's
    // button starts.
    shadowOf(env.app).clearNextStartedActivities();
    // Registers an activity for exactly the app-details intent the guide should start, matched on
    // its action and package: data.
    ResolveInfo settingsApp = new ResolveInfo();
    settingsApp.activityInfo = new ActivityInfo();
    settingsApp.activityInfo.packageName = "com.android.settings";
    settingsApp.activityInfo.name = "AppDetails";
    shadowOf(env.app.getPackageManager()).addResolveInfoForIntent(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + env.app.getPackageName())),
        settingsApp);
    click(guide, R.id.submit);
    Intent settings = shadowOf(env.app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + env.app.getPackageName(), settings.getDataString());
    // Opening settings does not finish the splash.
    assertFalse(splash.isFinishing());

    // A second denial shows a new guide, and getLatestDialog now returns that one.
    splash.onRequestPermissionsResult(0, PERMISSIONS, DENIED);
    guide = ShadowDialog.getLatestDialog();
    assertEquals("再想想", text(guide, R.id.cancel));
    click(guide, R.id.cancel);
    assertTrue(splash.isFinishing());
    // Cancelling finishes the splash without starting any other screen.
    assertNull(shadowOf(env.app).peekNextStartedActivity());
  }

  @Test
  public void neverAskAgainShowsSettingsGuide() {
    LegalPrefs.setAgreed(true);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // One grant and one denial, with no rationale flag set, still count as denied and bring up the
    // settings guide.
    splash.onRequestPermissionsResult(0, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
        PackageManager.PERMISSION_DENIED});
    assertEquals("温馨提示", text(ShadowDialog.getLatestDialog(), R.id.title));
  }

  @Test
  public void rationaleDialogProceedsToRequestOrCancelsToSettingsGuide() {
    LegalPrefs.setAgreed(true);
    shadowOf(env.app.getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
    // With the flag set before setup, the splash shows the rationale dialog instead of requesting
    // at once.
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Dialog rationale = ShadowDialog.getLatestDialog();
    assertEquals("权限申请", text(rationale, R.id.title));
    // No request has been made while the rationale dialog is open.
    assertNull(shadowOf(splash).getLastRequestedPermission());
    click(rationale, R.id.submit);
    assertEquals(0, shadowOf(splash).getLastRequestedPermission().requestCode);

    // Because the flag is still set, asking again reopens the rationale dialog, and cancelling it
    // leads to the settings guide.
    splash.requestAppPermissions();
    click(ShadowDialog.getLatestDialog(), R.id.cancel);
    assertEquals("温馨提示", text(ShadowDialog.getLatestDialog(), R.id.title));
  }
}
