package com.ixreza.agent.android.harvest.appstartinfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.ixreza.config.AgentConfig;
import com.ixreza.state.ForegroundState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.state.AppStateMonitor;
import app.state.TrimMemoryListener;

/**
 * Start time as HaolvshiApp (onAppStarted in attachBaseContext) and SplashActivity (onAppRestart in
 * onRestart, onAppLoadEnded in onResume) measure it: the first launch, a later cold start, and a
 * hot start after the app went to the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStaticUtilsTest {
    private static final String SPLASH = "cn.com.telberio.smartcity.haolvshi.activity.SplashActivity";
    private final AgentConfig config = AgentConfig.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() {
        AppStaticUtils.setContext(null);
        config.setFirstLaunch(false);
        config.setColdStartPending(false);
        config.setAppStartMs(0);
        config.setFirstLaunchMs(0);
        config.setColdStartMs(0);
        config.setHotStartMs(0);
        AgentConfig.backgrounded = false;
        AgentConfig.launchInterrupted = false;
        AgentConfig.restartMs = 0;
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        monitor.visibleActivity = null;
        monitor.currentState = ForegroundState.IN_FOREGROUND;
        monitor.reportedState = ForegroundState.IN_FOREGROUND;
        monitor.activeActivityCount = 0;
    }

    @Test
    public void firstLaunchAndLaterColdStartAreMeasuredFromTheApplication() {
        long started = System.currentTimeMillis();
        AppStaticUtils.onAppStarted(app);
        sleep(40);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertTaken(40, started, config.getFirstLaunchMs());
        assertTaken(40, started, config.getColdStartMs());
        assertEquals(1, AppStaticUtils.getPreVer());

        // Next process: no longer the first run, so only the cold start time is taken, once.
        config.setFirstLaunchMs(0);
        started = System.currentTimeMillis();
        AppStaticUtils.onAppStarted(app);
        sleep(25);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        long coldStart = config.getColdStartMs();
        assertTaken(25, started, coldStart);
        sleep(10);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertEquals(coldStart, config.getColdStartMs());
        assertEquals(0, config.getFirstLaunchMs());
        assertEquals(0, config.getHotStartMs());

        // A launch that ends while the agent is already ready takes no cold start time.
        AgentConfig.launchInterrupted = true;
        AppStaticUtils.onAppStarted(app);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertEquals(0, config.getColdStartMs());
    }

    @Test
    public void hotStartIsMeasuredFromTheRestartAfterTheAppWentToTheBackground() {
        AppStaticUtils.onAppStarted(app);
        AppStaticUtils.onAppLoadEnded(SPLASH);

        // The UI is hidden: AppStateMonitor reports the background at once.
        new TrimMemoryListener().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(getMainLooper()).idle();
        assertEquals(ForegroundState.NOT_IN_FOREGROUND, AppStateMonitor.getInstance().reportedState);

        sleep(30);
        long restarted = System.currentTimeMillis();
        AppStaticUtils.onAppRestart(SPLASH);
        sleep(18);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        long hotStart = config.getHotStartMs();
        assertTaken(18, restarted, hotStart);

        // Measured once per restart.
        sleep(10);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertEquals(hotStart, config.getHotStartMs());
    }

    // The start times are taken on the wall clock, which the test does not control.
    private static void assertTaken(long slept, long since, long taken) {
        long elapsed = System.currentTimeMillis() - since;
        assertTrue(taken + " ms, slept " + slept + ", elapsed " + elapsed, taken >= slept && taken <= elapsed);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
