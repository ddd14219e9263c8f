/*
 * Full-screen launch screen that gates startup first on a consent dialog and then on runtime
 * permissions. checkPermissions runs from onCreate and again from onRestart. Without recorded
 * agreement in LegalPrefs it shows the request dialog with a SplashDialogListener. With agreement
 * it goes straight to requestAppPermissions from PermissionActivity. Once onPermissionGranted is
 * called, a one-second timer runs a SplashTimerTask. The lifecycle overrides also report traces to
 * ActivityInfo, and restart and load-end events to AppStaticUtils.
 */
package cn.com.telberio.smartcity.haolvshi.activity;

import android.os.Bundle;
import android.view.WindowManager;

import app.listeners.SplashDialogListener;
import app.listeners.SplashTimerTask;
import app.ui.PermissionDialogManager;
import storage.prefs.LegalPrefs;

import cn.com.telberio.smartcity.haolvshi.base.PermissionActivity;
import cn.com.telberio.smartcity.haolvshiapp.R;

import com.ixreza.agent.android.harvest.ActivityInfo;
import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;
import com.ixreza.agent.android.instrumentation.Instrumented;

import java.util.Timer;

@Instrumented
public class SplashActivity extends PermissionActivity {
  
  /**
   * Holds the timer from the most recent onPermissionGranted call.
   */
  public Timer timer;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ActivityInfo.startTraceActivity(SplashActivity.class.getName());
    super.onCreate(savedInstanceState);
    // Passing FLAG_FULLSCREEN as both the flags and the mask turns just that flag on and leaves
    // the other window flags as they were.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_splash);
    checkPermissions();
    ActivityInfo.endTraceActivity(SplashActivity.class.getName());
  }

  @Override
  public void onRestart() {
    super.onRestart();
    // Returning to this screen repeats the consent check. A user who has still not agreed sees the
    // dialog again, and one who has agreed goes back through the permission request.
    checkPermissions();
    AppStaticUtils.onAppRestart(SplashActivity.class.getName());
  }

  @Override
  public void onResume() {
    ActivityInfo.resumeActivity(SplashActivity.class.getName(), SplashActivity.class.getName());
    super.onResume();
    ActivityInfo.endResumeTrace(SplashActivity.class.getName());
    // Marks the end of app loading for IxreZa on every resume.
    AppStaticUtils.onAppLoadEnded(SplashActivity.class.getName());
  }

  // Until the user has agreed, show the request dialog; afterwards go straight to the permission check
  public final void checkPermissions() {
    if (!LegalPrefs.isAgreed()) {
      PermissionDialogManager.getInstance().showPermissionRequest(this,
          new SplashDialogListener(this));
    } else {
      requestAppPermissions();
    }
  }

  // Called by the consent dialog's listener: startup goes on to the permission step
  public final void continueStartup() {
    requestAppPermissions();
  }

  @Override
  public void onPermissionGranted() {
    // Timer(true) runs its thread as a daemon, so it does not keep the process alive. The task
    // runs once, 1000 ms after scheduling.
    timer = new Timer(true);
    timer.schedule(new SplashTimerTask(this), 1000);
  }

  @Override
  public void finish() {
    super.finish();
    ActivityInfo.finishActivity(SplashActivity.class.getName());
  }

  @Override
  public void onPause() {
    ActivityInfo.pauseActivity(SplashActivity.class.getName());
    super.onPause();
  }

  @Override
  public void onStart() {
    ActivityInfo.onStartTrace(SplashActivity.class.getName());
    super.onStart();
    ActivityInfo.endStartTrace(SplashActivity.class.getName());
  }

  @Override
  public void onStop() {
    super.onStop();
    ActivityInfo.stopActivity();
  }
}
