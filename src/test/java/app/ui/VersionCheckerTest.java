/*
 * Opening WebViewActivity on the home URL starts a version check against version.json on the local
 * backend, and each test checks what the screen does with the answer. A newer version shows an
 * update dialog with the backend's text and downloads the APK on confirm. Cancelling closes the
 * screen only when the update is forced. The same version is reported by a toast only on a manual
 * check. Dialogs are read through Robolectric's shadows and reset after each read, so the next
 * wait sees only a new dialog.
 */
package app.ui;

import static cn.com.telberio.smartcity.haolvshi.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.config.AppUrls;
import cn.com.telberio.smartcity.haolvshi.BackendRule;
import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Version check against the backend's version.json: newer, forced, same. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

  /**
   * Path the tests override on the backend to choose the version, the force flag and the message.
   */
  static final String VERSION_JSON = "lawyer-auth-app/static/apk/version.json";

  @Rule public final BackendRule env = new BackendRule();

  /**
   * Builds the version.json body; the download path stays fixed for any version given, so
   * version("1.2.0", true) still points at haolvshi-1.1.0.apk.
   */
  static String version(String version, boolean force) {
    return "{\"android\":{\"version\":\"" + version + "\",\"downloadUrl\":\"lawyer-auth-app/static/apk/"
        + "haolvshi-1.1.0.apk\",\"isForce\":" + force + ",\"content\":\"新版本说明\"}}";
  }

  static WebViewActivity open(String url) {
    Intent intent = new Intent().putExtra("url", url);
    // setup() runs create, start and resume, so the automatic version check is already under way
    // when this returns.
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
  }

  static AlertDialog awaitUpdateDialog() {
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Resetting makes the next call wait for a new dialog instead of returning this one again.
    ShadowAlertDialog.reset();
    return dialog;
  }

  @Test
  public void newerVersionOnAWebScreenOffersTheBackendTextAndDownloadsOnConfirm() {
    // No serve call here, so the backend's default version.json answers, and its text is what the
    // message assertion expects.
    WebViewActivity activity = open(AppUrls.getHomeUrl());
    AlertDialog update = awaitUpdateDialog();
    assertTrue(update.isShowing());
    assertEquals("App更新", shadowOf(update).getTitle().toString());
    assertEquals("1.1.0 版本：优化认证流程，修复已知问题。", shadowOf(update).getMessage().toString());
    // No loading dialog stays up beside the update dialog.
    assertNull(PermissionDialogManager.getInstance().dialog);

    update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The backend logs each request as method plus path; the APK path from downloadUrl appears
    // once the download starts.
    await(() -> env.backend.requests.contains("GET /lawyer-auth-app/static/apk/haolvshi-1.1.0.apk"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void cancellingAnUpdateClosesTheScreenOnlyWhenForced() {
    // Non-forced first: cancelling must leave the activity running.
    env.backend.serve(VERSION_JSON, version("1.2.0", false));
    WebViewActivity activity = open(AppUrls.getHomeUrl());
    awaitUpdateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertFalse(activity.isFinishing());

    env.backend.serve(VERSION_JSON, version("1.2.0", true));
    // A manual check (true) on the same activity, now served the forced flag.
    new VersionChecker(activity).checkVersion(true);
    AlertDialog forced = awaitUpdateDialog();
    assertEquals("新版本说明", shadowOf(forced).getMessage().toString());
    forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // Cancelling a forced update finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void sameVersionIsReportedOnAManualCheckOnly() throws InterruptedException {
    env.backend.serve(VERSION_JSON, version("1.0.0", false));
    WebViewActivity activity = open(AppUrls.getHomeUrl());
    // Waits for the automatic check's request, then 200 ms of real time and an idle let its answer
    // land before checking that nothing was shown.
    await(() -> env.backend.requests.contains("GET /" + VERSION_JSON));
    Thread.sleep(200);
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    new VersionChecker(activity).checkVersion(true);
    // A manual check shows the loading dialog at once, before the answer, and the dialog is gone
    // once the toast appears.
    assertTrue(PermissionDialogManager.getInstance().dialog.isShowing());
    await(() -> "您当前已经是最新版本，无需更新".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(PermissionDialogManager.getInstance().dialog);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
