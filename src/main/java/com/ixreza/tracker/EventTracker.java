/*
 * Static entry points take user-reported crashes, session events, custom messages and activity
 * start/end calls. They drop input when isTrackingDisabled or a per-feature flag says so, and
 * otherwise pass it to store singletons. Instance methods drain those stores into data beans for
 * upload. Several of them attach network state from the controller's network module, read at drain
 * time. Saved crashes are returned only once while their id sits in the store's pending set, and
 * flush asks the store to flush that set.
 */
package com.ixreza.tracker;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.data.ActionActivityBean;
import com.ixreza.agent.android.comm.data.ActionActivityResultBean;
import com.ixreza.agent.android.comm.data.DefinedCrashLogBean;
import com.ixreza.agent.android.comm.data.DefinedLogBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.comm.data.SessionBean;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import org.json.JSONException;
import org.json.JSONObject;

import vendor.apm.store.EventQueueHolder;
import vendor.apm.store.MessageQueueHolder;
import vendor.apm.store.QueuedEvent;
import vendor.apm.store.QueuedMessage;
import vendor.apm.store.ReportOptions;
import vendor.apm.store.ReportOptionsHolder;
import vendor.apm.store.StoredCrash;
import vendor.apm.store.UserCrashStore;
import vendor.apm.store.UserCrashStoreHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 事件检测器.
 */
@SuppressWarnings("unused")
public final class EventTracker extends MonitorBase {

    /**
     * 事件检测器构造函数.
     *
     * @param agent Agent
     */
    public EventTracker(AgentController agent) {
        // The controller passed here is what the instance methods use for the context and the
        // network module.
        super(agent);
    }

    /**
     * 保存用户自定义的崩溃信息.
     *
     * @param errorName  Error name.
     * @param exception  Exception.
     * @param stackTrace Exception stack.
     */
    public static void saveDefinedCrash(String errorName, String exception, String stackTrace) {
        if (isTrackingDisabled()) {
            return;
        }
        // A crash is stored only when the name, the exception text and the stack trace are all
        // non-null.
        if (errorName == null || exception == null || stackTrace == null) {
            return;
        }
        UserCrashStore crashStore = UserCrashStoreHolder.getInstance();
        crashStore.reportCrash(errorName, exception, stackTrace);
    }

    /**
     * 提供接口，用户主动通知 SDK 上报该信息.
     *
     * @param msgId   自定义消息 ID.
     * @param message 自定义消息内容.
     */
    public static void recordEvent(String msgId, String message) {
        // Passes no attribute map, so the event goes through the same gates as recordSessionEvent
        // and is queued with null attributes.
        recordSessionEvent(msgId, message, (Map<String, Object>) null);
    }

    /**
     * 记录 Activity 开始.
     *
     * @param activityId   Activity ID
     * @param activityName Activity 名称.
     */
    public static void startActivity(String activityId, String activityName) {
        if (isTrackingDisabled()) {
            return;
        }
        if (!AgentConfig.getInstance().getActionActivityReportEnabled()) {
            return;
        }
        ReportOptionsHolder.getInstance().start(activityId, activityName);
    }

    /**
     * 提供接口给用户使用，用户主动通知 SDK 上报该信息. Activity 结束.
     *
     * @param activityId   Activity ID
     * @param activityName Activity 名称.
     */
    public static void endActivity(String activityId, String activityName) {
        if (isTrackingDisabled()) {
            return;
        }
        if (!AgentConfig.getInstance().getActionActivityReportEnabled()) {
            return;
        }
        ReportOptionsHolder.getInstance().endNamed(activityName);
    }

    /**
     * 判断当前是否关闭数据采集.
     *
     * @return true 表示关闭，反之，开启.
     */
    public static boolean isTrackingDisabled() {
        // Returns true when either data collection or launch tracing is off, so both must be
        // enabled for anything to be recorded.
        return !AgentConfig.getInstance().getDataCollectEnabled()
                || !AgentConfig.getInstance().getLaunchTraceEnabled();
    }

    /**
     * 获取用户保存的 crash 集合.
     *
     * @return 保存的用户 crash 日志
     */
    public final List<DefinedCrashLogBean> getSavedCrashLogs() {
        List<StoredCrash> logs;
        int crashKeepTime;

        logs = UserCrashStoreHolder.getInstance().loadStoredCrashes();
        // crashKeepTime is in seconds. When it is 0 or less it defaults to 3 days (259200 s). A
        // crash stored 4 days ago gives 345600 ≥ 259200 and is removed from the store instead of
        // being returned.
        crashKeepTime = ActivityHandler.getSharedPreferenceInt(agent.getContext(),
                "CrashKeepTime", "crashKeepTime");

        List<DefinedCrashLogBean> crashLogs = new ArrayList<>();
        if (crashKeepTime <= 0) {
            crashKeepTime = 3 * 24 * 60 * 60;
        }

        if (logs != null && logs.size() > 0) {

            logger.info("Get user saved crash records : " + logs.size());
            UserCrashStore crashStore = UserCrashStoreHolder.getInstance();

            for (StoredCrash log : logs) {
                if ((System.currentTimeMillis() - log.timestamp) / 1000L >= crashKeepTime) {
                    crashStore.removeCrash(log.key);
                    continue;
                }
                try {
                    // The stored bytes are gunzipped and then deserialized. A crash that fails to
                    // decode is only printed and stays in the store.
                    DefinedCrashLogBean crashLog = (DefinedCrashLogBean) CommonUtils.fromBytes(
                            ActivityHandler.gunzipBytes(log.data), DefinedCrashLogBean.class);
                    // An id already in the pending set is skipped, so repeated calls before a
                    // flush do not return the same crash twice.
                    if (!crashStore.getPending().contains(crashLog.mCrashId)) {
                        crashLogs.add(crashLog);
                        crashStore.enqueue(crashLog.mCrashId);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        }
        return crashLogs;
    }

    /**
     * 记录自定义消息.
     *
     * @param msgId   自定义消息 ID.
     * @param message 自定义消息内容.
     */
    public static void recordDefinedLog(String msgId, String message) {
        if (isTrackingDisabled()) {
            return;
        }
        MessageQueueHolder.getInstance().add(msgId, message);
    }

    /**
     * 获取自定义数据集合.
     *
     * @return 自定义数据集合.
     */
    public static List<DefinedLogBean> drainDefinedLogs() {
        List<DefinedLogBean> definedLogBeans = new ArrayList<>();
        Queue<QueuedMessage> definedQueue = MessageQueueHolder.getInstance().getQueue();


        // Polls until the queue is empty, so each message is returned exactly once. The title
        // becomes the member id, the body becomes the define info, and the time becomes the start
        // time.
        while (!definedQueue.isEmpty()) {
            QueuedMessage msg = definedQueue.poll();
            if (msg != null) {
                DefinedLogBean definedLogBean = new DefinedLogBean();
                definedLogBean.mStartTimeUs = msg.time;
                definedLogBean.mDefineInfo = msg.body;
                definedLogBean.mMemberId = msg.title;
                definedLogBeans.add(definedLogBean);
            }
        }
        return definedLogBeans;
    }

    /**
     * 实际获取用户主动上报数据集合的逻辑.
     */
    public final List<SessionBean> drainSessions() {
        List<SessionBean> items = new ArrayList<SessionBean>();
        Queue<QueuedEvent> sessions = EventQueueHolder.getInstance().getQueue();
        // Drains the event queue completely. Attributes, when present, are serialized to JSON, and
        // each bean is logged only when debugEnabled is set.
        while (!sessions.isEmpty()) {
            QueuedEvent msg = sessions.poll();
            if (msg != null) {
                SessionBean sessionBean = new SessionBean();
                sessionBean.mEventId = msg.name;
                sessionBean.mEventName = msg.value;
                sessionBean.mEventStartTimeUs = msg.timestamp;
                Map<String, Object> attributes = msg.attributes;
                if (attributes != null) {
                    sessionBean.mKeyValue = mapToJson(attributes);
                }
                sessionBean.mDeviceNetStateInfo = agent.getNetworkModule().getNetStateInfo();
                items.add(sessionBean);
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.info(sessionBean.toString());
                }
            }
        }
        return items;
    }

    /**
     * 提供接口给用户使用，用户主动通知 SDK 上报该信息.
     *
     * @param msgId        自定义消息 ID.
     * @param msg          自定义消息内容.
     * @param eventDetails 详细信息集合.
     */
    public static void recordSessionEvent(String msgId, String msg, Map<String, Object> eventDetails) {

        if (isTrackingDisabled()) {
            return;
        }
        if (!AgentConfig.getInstance().getSessionReportEnabled()) {
            return;
        }

        EventQueueHolder.getInstance().add(msgId, msg, eventDetails);
    }


    /**
     * map转json
     */
    private String mapToJson(Map<String, Object> datas) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : datas.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Strings and numbers are stored as they are, null becomes JSONObject.NULL, and every
            // other value becomes its toString text. For example, {"n":3,"d":[1,2]} yields
            // {"n":3,"d":"[1, 2]"}.
            if (value instanceof String || value instanceof Number) {
                // 字符串和数字直接写入
            } else {
                value = value == null ? JSONObject.NULL : value.toString();
            }
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                // put throws for values JSON cannot hold, such as a NaN double. That entry is
                // logged and left out, and the rest of the map is still written.
                logger.exception("event param error", e);
            }
        }
        return jsonObject.toString();
    }

    /**
     * 生成 Activity 上报结果; quit 为 true 时会结束当前 Activity 并将最后一条标记为退出.
     */
    public final List<ActionActivityResultBean> drainActivityResults(boolean quit) {
        List<ActionActivityResultBean> actionActivityResultList = new ArrayList<>();
        Queue<ReportOptions> activities = ReportOptionsHolder.getInstance().getActivityQueue();

        // Ending the open activity first puts it in the queue, so the size taken below already
        // counts it.
        if (quit) {
            ReportOptionsHolder.getInstance().endCurrent();
        }

        NetStateInfoBean netStateInfoBean = agent.getNetworkModule().getNetStateInfo();
        ActionActivityBean lastBeginActivity = null;
        ReportOptions lastEndReportOptions = null;

        int size = activities.size();
        // Each pass after the first polls the previous head and then peeks the next one, so the
        // last entry stays in the queue. For A,B,C: A gets previous null, B gets A, C gets B, and
        // C remains. On the next call C is already reported and is skipped, but it still becomes
        // the previous activity for D.
        for (int i = 0; i < size; i++) {
            if (lastEndReportOptions != null) {
                activities.poll();
            }
            lastEndReportOptions = activities.peek();

            if (lastEndReportOptions == null) {
                continue;
            }

            ActionActivityBean actionActivityBean = new ActionActivityBean();
            actionActivityBean.mActivityId = lastEndReportOptions.activityId;
            actionActivityBean.mActivityName = lastEndReportOptions.activityName;
            actionActivityBean.mStartTimeUs = lastEndReportOptions.startTime;
            actionActivityBean.mEndTimeUs = lastEndReportOptions.endTime;

            if (!lastEndReportOptions.reported) {
                ActionActivityResultBean actionActivityResultBean = new ActionActivityResultBean();
                actionActivityResultBean.mActionActivity = actionActivityBean;
                actionActivityResultBean.mLastActionActivity = lastBeginActivity;
                actionActivityResultBean.mNetStateInfo = netStateInfoBean;
                // Only the last entry in this pass is marked as the exit, and only if it had not
                // been reported before.
                if (quit && i == size - 1) {
                    actionActivityResultBean.mIsQuit = true;
                }
                lastEndReportOptions.reported = true;
                actionActivityResultList.add(actionActivityResultBean);
            }
            lastBeginActivity = actionActivityBean;
        }
        return actionActivityResultList;
    }

    /**
     * 刷新用户崩溃存储.
     */
    public final synchronized void flush() {
        UserCrashStoreHolder.getInstance().flushPending();
    }
}
