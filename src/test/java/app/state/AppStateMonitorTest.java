/*
 * Drives the agent's ActionCollector with activity starts and finishes, screen broadcasts and a
 * UI-hidden memory trim. It checks which foreground and background switches reach a registered
 * AppStateListener. Each test first starts MAIN and idles the main looper so the app is in the
 * foreground, then clears the recorded events so only the switch under test is seen. The before
 * method enables collection and starts the collector. The after method undoes that and resets the
 * monitor's fields and the config's static flags, since both are shared singletons across tests.
 */
package app.state;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.ixreza.action.ActionCollector;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.state.AppStateListener;
import com.ixreza.state.ForegroundState;
import com.ixreza.useraction.UserActionTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import upload.ManagerHolder;

/**
 * Foreground and background as the agent's ActionCollector feeds AppStateMonitor: activities
 * resumed and finished (through ActivityHandler), screen broadcasts and UI-hidden trims.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStateMonitorTest {
    private static final String MAIN = "cn.com.telberio.smartcity.haolvshi.activity.MainActivity";
    private static final String ROLE = "cn.com.telberio.smartcity.haolvshi.activity.RoleActivity";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgentController controller = ManagerHolder.getInstance();
    /**
     * Records each callback in order, so assertions compare the list's string form, such as
     * [background, foreground].
     */
    private final List<String> told = new ArrayList<>();
    private final AppStateListener listener = new AppStateListener() {
        @Override
        public void applicationForegrounded() {
            told.add("foreground");
        }

        @Override
        public void applicationBackgrounded() {
            told.add("background");
        }
    };

    @Before
    public void startCollector() {
        controller.context = app;
        // Collection is switched on before the collector starts and switched off again in restore.
        AgentConfig.getInstance().setDataCollectEnabled(true);
        controller.actionCollector.start();
        ActionCollector.addListener(listener);
    }

    @After
    public void restore() {
        ActionCollector.removeListener(listener);
        controller.actionCollector.stop();
        controller.context = null;
        AgentConfig.getInstance().setDataCollectEnabled(false);
        AgentConfig.backgrounded = false;
        AgentConfig.launchInterrupted = false;
        AppStateMonitor monitor = AppStateMonitor.getInstance();
        // Removes any message still queued on the monitor's handler, so a delay left by one test
        // cannot fire during the next.
        monitor.handler.removeMessages(1);
        monitor.visibleActivity = null;
        // Current and reported state both go back to foreground, with no visible activity, a zero
        // count and no background start time.
        monitor.currentState = ForegroundState.IN_FOREGROUND;
        monitor.reportedState = ForegroundState.IN_FOREGROUND;
        monitor.activeActivityCount = 0;
        monitor.backgroundSinceMs = 0;
        UserActionTracker.getInstance().clearEvents();
    }

    @Test
    public void screenOffAndUnlockSwitchTheAppAtOnce() {
        ActionCollector.startAction(MAIN);
        // Idling runs what the start posted to the main looper; clearing afterwards drops any
        // foreground event it produced.
        shadowOf(getMainLooper()).idle();
        told.clear();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Flush pushes the queued actions through, and the background switch is expected after a
        // plain idle, without the 30 second wait.
        ActionCollector.flush();
        shadowOf(getMainLooper()).idle();
        assertEquals("[background]", told.toString());
        assertEquals(false, AppStateMonitor.getInstance().isInForeground());
        // The static backgrounded flag follows the switch; restore resets it.
        assertTrue(AgentConfig.backgrounded);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(getMainLooper()).idle();
        assertEquals("[background, foreground]", told.toString());
        // Both switches must appear in the user-action log; the dump doubles as the assertion
        // message on failure.
        String actions = UserActionTracker.getInstance().dumpEvents();
        assertTrue(actions, actions.contains("Application appears to have gone to the background")
                && actions.contains("Application appears to have gone to the foreground"));

        // MainActivity, stopped behind the screen off, comes back and then stops: background time runs
        ActionCollector.startAction(MAIN);
        // The count is expected back at 0, and backgroundSinceMs set above its reset value of 0.
        ActionCollector.flush();
        assertEquals(0, AppStateMonitor.getInstance().activeActivityCount);
        assertTrue(AppStateMonitor.getInstance().backgroundSinceMs > 0);
    }

    @Test
    public void aFinishedActivityCountsAsBackgroundOnlyWhenNoOtherComesWithin30Seconds() {
        ActionCollector.startAction(MAIN);
        shadowOf(getMainLooper()).idle();
        told.clear();

        // MainActivity finishes and RoleActivity comes up: no switch at all.
        ActionCollector.addAction(MAIN);
        // ROLE starts right after MAIN finishes, so even 31 seconds later, one past the 30 second
        // window, nothing has been reported.
        ActionCollector.startAction(ROLE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("[]", told.toString());

        ActionCollector.addAction(ROLE);
        // Worked timing: ROLE finishes with nothing after it; at 29 seconds nothing is told, and
        // one more second reaches 30, when the background switch fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("[]", told.toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[background]", told.toString());
    }

    @Test
    public void theUiHiddenTrimSwitchesToBackgroundAtOnce() {
        ActionCollector.startAction(MAIN);
        shadowOf(getMainLooper()).idle();
        told.clear();

        // A UI-hidden trim on the application reaches the monitor, which switches without the 30
        // second wait.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf(getMainLooper()).idle();
        assertEquals("[background]", told.toString());
    }
}
