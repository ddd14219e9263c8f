/*
 * Checks DeviceReporter.reportDeviceInfo against the local backend from BackendRule. An accepted
 * report is sent once, with six JSON fields, through the interceptors added to AppConfig, and
 * LegalPrefs marks it recorded. A refused or failed report stays unrecorded, so the next call
 * tries again.
 */
package app.ui;

import static cn.com.telberio.smartcity.haolvshi.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.AppConfig;
import cn.com.telberio.smartcity.haolvshi.BackendRule;
import storage.prefs.LegalPrefs;

import okhttp3.Interceptor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The device report: POSTed as JSON once per install; only responseCode "0" marks it sent. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReporterTest {

  @Rule public final BackendRule env = new BackendRule();

  final List<String> seen = new ArrayList<>();
  /**
   * Logs each request's method and URL, then passes it on unchanged, showing that the report
   * travels through AppConfig's interceptors.
   */
  final Interceptor recorder = chain -> {
    seen.add(chain.request().method() + " " + chain.request().url());
    return chain.proceed(chain.request());
  };

  @After
  public void removeInterceptor() {
    // AppConfig.interceptors is static, so the recorder is removed to keep it out of later tests.
    AppConfig.interceptors.remove(recorder);
  }

  /**
   * Gives background threads 300 ms of real time, then runs what they posted; used where nothing
   * observable changes, so await has nothing to wait for.
   */
  static void settle() throws InterruptedException {
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void acceptedReportIsSentOnceThroughTheConfiguredInterceptors() throws Exception {
    AppConfig.getInstance().addInterceptor(recorder);
    DeviceReporter.reportDeviceInfo();
    await(LegalPrefs::isRecorded);

    assertEquals(1, env.backend.deviceReports.size());
    JSONObject report = new JSONObject(env.backend.deviceReports.get(0));
    assertEquals(6, report.length());
    assertEquals("35", report.getString("sdkVersionCode"));
    assertEquals("POST " + env.backend.baseUrl() + "lawyerCertificationService/deviceInfo/saveDeviceInfo",
        seen.get(0));

    // A call after the report is recorded sends nothing, so the backend still holds 1 report.
    DeviceReporter.reportDeviceInfo();
    settle();
    assertEquals(1, env.backend.deviceReports.size());
  }

  @Test
  public void refusedOrFailedReportIsTriedAgainOnTheNextStart() throws Exception {
    // Any responseCode other than "0", here "1", counts as refused.
    env.backend.deviceResponseCode = "1";
    DeviceReporter.reportDeviceInfo();
    await(() -> env.backend.deviceReports.size() == 1);
    settle();
    assertFalse(LegalPrefs.isRecorded());

    // An unreachable host makes this attempt fail before it reaches the backend.
    AppConfig.getInstance().setApiHost("http://127.0.0.1:1/");
    DeviceReporter.reportDeviceInfo();
    settle();
    assertFalse(LegalPrefs.isRecorded());

    AppConfig.getInstance().setApiHost(env.backend.baseUrl());
    env.backend.deviceResponseCode = "0";
    DeviceReporter.reportDeviceInfo();
    await(LegalPrefs::isRecorded);
    // Two reports reached the backend, the refused one and this accepted one; the failed attempt
    // never arrived.
    assertEquals(2, env.backend.deviceReports.size());
  }
}
