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
        config.setIpv6Enabled(false);
        config.setProxyEnabled(false);
        config.setTraceStartMs(0);
        config.setTraceLimitMs(0);
        config.setTraceEndMs(0);
        config.setTraceMaxMs(0);
        AgentConfig.loaded = false;
        AgentConfig.ready = false;
        AgentConfig.startMs = 0;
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
        assertTaken(40, started, config.getTraceLimitMs());
        assertTaken(40, started, config.getTraceEndMs());
        assertEquals(1, AppStaticUtils.getPreVer());

        // Next process: no longer the first run, so only the cold start time is taken, once.
        config.setTraceLimitMs(0);
        started = System.currentTimeMillis();
        AppStaticUtils.onAppStarted(app);
        sleep(25);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        long coldStart = config.getTraceEndMs();
        assertTaken(25, started, coldStart);
        sleep(10);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertEquals(coldStart, config.getTraceEndMs());
        assertEquals(0, config.getTraceLimitMs());
        assertEquals(0, config.getTraceMaxMs());

        // A launch that ends while the agent is already ready takes no cold start time.
        AgentConfig.ready = true;
        AppStaticUtils.onAppStarted(app);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertEquals(0, config.getTraceEndMs());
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
        long hotStart = config.getTraceMaxMs();
        assertTaken(18, restarted, hotStart);

        // Measured once per restart.
        sleep(10);
        AppStaticUtils.onAppLoadEnded(SPLASH);
        assertEquals(hotStart, config.getTraceMaxMs());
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
