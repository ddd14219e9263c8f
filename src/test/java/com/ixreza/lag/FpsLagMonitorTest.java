package com.ixreza.lag;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.ixreza.action.ActionCollector;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.LagResultBean;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

import fps.FpsBean;
import fps.FpsMonitor;
import upload.ManagerHolder;

/**
 * Lag as the agent collects it: FpsLagMonitor, registered with ActionCollector, starts the frame
 * count on an activity resume when FPS is on; the lowest frames-per-second of an activity's time
 * is its lag result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FpsLagMonitorTest {
    private static final String MAIN = "cn.com.telberio.smartcity.haolvshi.activity.MainActivity";
    private final AgentController controller = ManagerHolder.getInstance();
    private final FpsLagMonitor lag = controller.getFpsLagMonitor();
    private final FpsMonitor fps = FpsMonitor.getInstance();

    @Before
    public void registerAsTheAgentDoes() {
        // A vsync comes each time the clock passes the next one (unpaused, each frame moves the clock).
        ShadowChoreographer.setPaused(true);
        controller.config = AgentConfig.getInstance();
        AgentConfig.getInstance().setFpsEnabled(true);
        ActionCollector.register(lag);
    }

    @After
    public void restore() {
        lag.stopMonitor();
        shadowOf(getMainLooper()).idle();
        fps.queue.clear();
        AgentConfig.getInstance().setFpsEnabled(false);
        controller.config = null;
    }

    @Test
    public void framesCountedWhileAnActivityIsUpGiveItsLagResult() {
        ActionCollector.startAction(MAIN);
        long startUs = AgentConfig.getUptimeMicros();
        frames(3500);
        long endUs = AgentConfig.getUptimeMicros();
        assertEquals(3, fps.queue.size());
        for (FpsBean bean : fps.queue) {
            assertTrue(bean.toString(), bean.fpsValue == 63 && bean.occurTimeUs > startUs && bean.occurTimeUs <= endUs);
        }

        // Finishing the activity stops the count until the next resume.
        ActionCollector.addAction(MAIN);
        frames(2000);
        assertEquals(3, fps.queue.size());
        ActionCollector.startAction(MAIN);
        frames(1500);
        assertEquals(4, fps.queue.size());

        ActivityResultBean activity = new ActivityResultBean();
        activity.mStartTimeUs = startUs;
        activity.mEndTimeUs = endUs;
        List<LagResultBean> lags = lag.collectLagResults(activity);
        assertEquals(1, lags.size());
        assertEquals(63, lags.get(0).mFrameCount);
        // The sample after the activity stays for the next one.
        assertEquals(1, fps.queue.size());
    }

    @Test
    public void theLowestFrameCountOfTheActivityIsKept() {
        fps.queue.offer(new FpsBean(500, 60));
        fps.queue.offer(new FpsBean(1000, 58));
        fps.queue.offer(new FpsBean(2000, 12));
        fps.queue.offer(new FpsBean(3000, 0));
        fps.queue.offer(new FpsBean(4000, 59));
        fps.queue.offer(new FpsBean(9000, 5));
        ActivityResultBean activity = new ActivityResultBean();
        activity.mStartTimeUs = 1000;
        activity.mEndTimeUs = 4000;

        long before = AgentConfig.getInstance().getStartTimeMs();
        List<LagResultBean> lags = lag.collectLagResults(activity);
        long after = AgentConfig.getInstance().getStartTimeMs();
        assertEquals(1, lags.size());
        assertEquals(12, lags.get(0).mFrameCount);
        // Epoch µs: the agent's start on the wall clock plus the sample's time.
        long at = lags.get(0).mStartTime - 2000;
        assertTrue(at >= before * 1000 && at <= after * 1000);
        assertEquals(1, fps.queue.size());
        assertEquals(9000, fps.queue.peek().occurTimeUs);
    }

    // One vsync per 16 ms of main-looper time.
    private static void frames(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
