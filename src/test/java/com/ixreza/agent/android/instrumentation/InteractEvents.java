package com.ixreza.agent.android.instrumentation;

import static org.junit.Assert.assertTrue;

import com.ixreza.config.AgentConfig;
import com.ixreza.interact.MethodEvent;

import java.util.ArrayList;
import java.util.List;

import app.interact.InteractHolder;
import app.interact.InteractManager;
import app.interact.NetworkReportHandler;
import app.interact.ReportHolder;
import com.ixreza.agent.android.util.KyLooperThread;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.interact.NetAddressHandler;

/**
 * The method events the instrumentation leaves in the interact worker (InteractManager), with
 * method recording on as the collector's config switches it.
 */
public final class InteractEvents {
    final List<MethodEvent> completed = new ArrayList<>();

    InteractEvents() {
        AgentConfig.getInstance().setInteractReportEnabled(true);
        revive();
        InteractHolder.getInstance().drainCompleted();
    }

    /**
     * The interact worker and the main-thread URL relay run once per process: a stopped agent
     * (an earlier test) leaves them ended, so they are put back as a fresh process has them.
     */
    public static void revive() {
        InteractManager manager = InteractHolder.getInstance();
        if (manager.stopped || !manager.handlerThread.isAlive()) {
            manager.stopped = false;
            manager.handlerThread = new KyLooperThread("InteractWorker");
        }
        manager.startHandlerThread();
        NetAddressHandler reports = ReportHolder.getInstance();
        if (reports.thread == null) {
            reports.thread = new LooperThread("INetAddressHandlerThread");
            reports.thread.start();
            reports.handler = new NetworkReportHandler(reports, reports.thread.getLooper());
        }
    }

    void close() {
        AgentConfig.getInstance().setInteractReportEnabled(false);
        InteractHolder.getInstance().drainCompleted();
    }

    /** Waits for a completed event of this method; returns it. */
    MethodEvent await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<MethodEvent> drained = InteractHolder.getInstance().drainCompleted();
            if (drained != null) {
                completed.addAll(drained);
            }
            for (MethodEvent event : completed) {
                if (event.getMethodName().equals(method)) {
                    return event;
                }
            }
            Thread.sleep(20);
        }
        assertTrue("no completed event " + method + " in " + completed, false);
        return null;
    }
}
