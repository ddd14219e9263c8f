/*
 * Turns frame-rate samples queued by FpsMonitor into a lag result for one activity, and follows
 * the activity lifecycle. startMonitor starts FpsMonitor and registers this listener with
 * ActionCollector; stopMonitor unregisters it and stops FpsMonitor. While registered, onPause
 * stops only the frame counter and onResume runs startMonitor again, both only while the FPS
 * switch on the AgentConfig.getInstance object is on.
 */
package com.ixreza.lag;

import android.os.Build;

import com.ixreza.action.ActionCollector;
import com.ixreza.action.LifecycleListener;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.LagResultBean;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import fps.FpsBean;
import fps.FpsMonitor;
import fps.FrameCountComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FpsLagMonitor extends MonitorBase
        implements LifecycleListener
{
    /**
     * Its ordering decides which single sample collectLagResults keeps.
     */
    public Comparator<LagResultBean> frameCountComparator = new FrameCountComparator(this);

    public FpsLagMonitor(AgentController controller)
    {
        super(controller);
    }

    // Drains queued FPS samples up to the activity's end and keeps the first one after sorting.
    public final List<LagResultBean> collectLagResults(ActivityResultBean activityResultBean)
    {
        LagResultBean lagResultBean = null;
        List list = new ArrayList();
        // size is read once, so at most that many samples are taken even if more are queued during
        // the loop.
        for(int size = FpsMonitor.getInstance().queue.size(); size > 0 && !FpsMonitor.getInstance().queue.isEmpty();){
            FpsBean fpsBean = FpsMonitor.getInstance().queue.peek();
            // Samples before the activity's start are polled and dropped; the first one past its
            // end stops the loop unpolled, so it stays queued for the next activity.
            if(activityResultBean.mStartTimeUs <= fpsBean.occurTimeUs) {
                if(fpsBean.occurTimeUs <= activityResultBean.mEndTimeUs) {
                    lagResultBean = new LagResultBean();
                    lagResultBean.mFrameCount = fpsBean.fpsValue;
                    // The start time in ms times 1000, plus the sample's µs offset: 1,000,000 ms
                    // and 2,500,000 µs give 1,002,500,000.
                    lagResultBean.mStartTime = (agent.getTimeInfo().getStartTimeMs() * 1000L) + fpsBean.occurTimeUs;
                    // Samples with no frames or no positive time are still polled but not kept.
                    if(lagResultBean.mFrameCount > 0 && lagResultBean.mStartTime > 0L) {
                        list.add(lagResultBean);
                    }
                } else {
                    break;
                }
            }
            FpsMonitor.getInstance().queue.poll();
            size--;
        }

        // At most one result is returned; the list is empty when no sample matched.
        if(list.size() > 0) {
            Collections.sort(list, frameCountComparator);
            lagResultBean = (LagResultBean)list.get(0);
            list.clear();
            list.add(lagResultBean);
        }
        return list;
    }

    public final boolean startMonitor(){
        if(AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("FpsLag started...");
        }
        // Below API 16 nothing starts, no listener is registered, and false is returned.
        if(Build.VERSION.SDK_INT >= 16){
            FpsMonitor.getInstance();
            FpsMonitor.start();
            ActionCollector.register(this);
            return true;
        } else{
            return false;
        }
    }

    public final boolean stopMonitor(){
        if(AgentConfig.getInstance().debugEnabled.get()) {
            logger.info("FpsLag stopped...");
        }
        if(Build.VERSION.SDK_INT >= 16) {
            ActionCollector.unregister(this);
            return FpsMonitor.getInstance().stop();
        }
        return false;
    }

    // Only the frame count stops: the listener stays registered, so the next resume starts it again.
    @Override
    public final void onPause(){
        if(AgentConfig.getInstance().getFpsEnabled()) {
            FpsMonitor.getInstance().stop();
        }
    }

    @Override
    public final void onResume(){
        if(AgentConfig.getInstance().getFpsEnabled()) {
            // startMonitor also registers this listener with ActionCollector again on each resume.
            startMonitor();
        }
    }


}
