/*
 * Timer task that ends the splash screen by opening the home web view and then finishing the
 * splash activity.
 */
package app.listeners;

import app.ui.WebViewLauncher;

import cn.com.telberio.smartcity.haolvshi.activity.SplashActivity;

import java.util.TimerTask;

/**
 * 闪屏定时任务
 */
public class SplashTimerTask extends TimerTask {

    public final SplashActivity splashActivity;

    public SplashTimerTask(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void run() {
        // Runs on the Timer's background thread, not on the UI thread.
        WebViewLauncher.openHome(splashActivity);
        splashActivity.finish();
    }
}
