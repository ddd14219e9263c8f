/*
 * Records user-marked activities for active reporting. A single in-progress ReportOptions is held
 * in current, and finished records go into a concurrent queue. start creates or reuses current and
 * resets its start time, id, name and reported flag. endNamed or endCurrent stamps the end time,
 * offers the record to the queue and clears current. Readers take finished records through
 * getActivityQueue.
 */
package com.ixreza.tracker;

import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import vendor.apm.store.BaseStore;
import vendor.apm.store.ReportOptions;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 主动上报消息记录类.
 */
public final class ActivityRecorder extends BaseStore {
    // 当前上报元素
    public ReportOptions current = null;

    // 日志对象
    public Logger logger = Log2.getLogger();

    // 上报消息的队列
    public Queue<ReportOptions> activityQueue = new ConcurrentLinkedQueue<>();

    /**
     * The marker byte is ignored; this constructor only delegates.
     */
    public ActivityRecorder(byte marker) {
        this();
    }

    public ActivityRecorder() {
    }

    /**
     * 开始记录一个 Activity.
     *
     * @param activityId   Activity id
     * @param activityName Activity 的名称，需要与 endNamed() 中传递的内容对应匹配
     * @return true表示成功执行并记录，反之表示不执行直接返回
     */
    public final boolean start(String activityId, String activityName) {
        if (activityName == null || activityName.length() <= 0) {
            return false;
        }
        // A second start before any end reuses the same object and overwrites it, so the earlier
        // activity is never queued.
        if (current == null) {
            current = new ReportOptions(this);
        }


        current.startTime = AgentConfig.getUptimeMicros();
        current.activityName = activityName;
        current.activityId = activityId;
        current.reported = false;
        return true;
    }

    /**
     * 给定的消息名称，上报结束.
     *
     * @param name 具体的 Activity 或者 Screen 名称， 需要与 start() 中传递的内容对应匹配
     * @return true表示成功执行并记录，反之表示不执行直接返回
     */
    public final boolean endNamed(String name) {

        if (name == null || name.length() <= 0) {
            return false;
        }
        if (current == null) {
            return false;
        }
        // On a name mismatch the error is logged and current is left untouched, so a later call
        // with the right name can still close it.
        if (!name.equals(current.activityName)) {
            logger.error(name + " != " + current.activityName);
            return false;
        }
        current.endTime = AgentConfig.getUptimeMicros();
        //记录
        boolean result = activityQueue.offer(current);
        // Clearing current means the next start builds a fresh object instead of changing the
        // record that is now queued.
        current = null;

        return result;
    }

    /**
     * 结束当前正在记录的 Activity.
     *
     * @return true表示成功执行并记录，反之表示不执行直接返回
     */
    public final boolean endCurrent() {
        // Closes whatever activity is open without matching a name; it returns false when nothing
        // is open.
        if (current == null) {
            return false;
        }
        current.endTime = AgentConfig.getUptimeMicros();
        //记录
        boolean result = activityQueue.offer(current);
        current = null;

        return result;
    }

    public final Queue<ReportOptions> getActivityQueue() {
        return activityQueue;
    }

}
