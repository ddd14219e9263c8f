package fps;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.ixreza.config.AgentConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * fps帧率采集: counts the frames the main thread's Choreographer draws and queues one FpsBean a
 * second, stamped on the AgentConfig.toUptimeMicros clock. start and stop may be called from any
 * thread; the frame callback is posted and removed on the main thread.
 */
public final class FpsMonitor implements Choreographer.FrameCallback, Runnable {
    private static final long SECOND_NS = 1000000000L;

    public Queue<FpsBean> queue = new ConcurrentLinkedQueue<FpsBean>();
    public volatile boolean running = false;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    // Start of the current one-second window (frame time, ns); 0 until the first frame.
    public long windowStartNs = 0;
    public int frames = 0;

    public static FpsMonitor getInstance() {
        return FpsCollectorHolder.getInstance();
    }

    /**
     * A second call while running does nothing.
     */
    public static void start() {
        FpsMonitor monitor = getInstance();
        synchronized (monitor) {
            if (monitor.running) {
                return;
            }
            monitor.running = true;
        }
        monitor.mainHandler.post(monitor);
    }

    /**
     * Returns false when it was not running. Samples already queued stay for collectLagResults.
     */
    public final boolean stop() {
        synchronized (this) {
            if (!running) {
                return false;
            }
            running = false;
        }
        mainHandler.post(this);
        return true;
    }

    // On the main thread: (re)posts or removes the frame callback, after start or stop.
    @Override
    public final void run() {
        Choreographer choreographer = Choreographer.getInstance();
        choreographer.removeFrameCallback(this);
        windowStartNs = 0;
        frames = 0;
        if (running) {
            choreographer.postFrameCallback(this);
        }
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        if (!running) {
            return;
        }
        if (windowStartNs == 0) {
            windowStartNs = frameTimeNanos;
        } else {
            frames++;
            // A window closes on its first frame past one second: 60 frames in it give 60.
            if (frameTimeNanos - windowStartNs >= SECOND_NS) {
                queue.offer(new FpsBean(AgentConfig.getUptimeMicros(), frames));
                windowStartNs = frameTimeNanos;
                frames = 0;
            }
        }
        Choreographer.getInstance().postFrameCallback(this);
    }
}
