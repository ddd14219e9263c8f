/*
 * Times Android activity lifecycle steps for a monitoring agent and keeps a per-process trail of
 * the activities that were visited. It also holds static helpers for preferences, JSON reads,
 * gzip, IP lookup and upload formatting. Lifecycle hooks stamp uptime milliseconds into shared
 * fields and forward them to InteractCollector and ActionCollector, and resume and pause are also
 * posted as messages 8 and 9 to a handler on a worker looper thread. onActivityResume and
 * onActivityPause maintain activityStack, activityInfo and the "value@name" strings in
 * activityRecords. startHandler must run first; until it does, sends are dropped.
 */
package com.ixreza.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.ixreza.action.ActionCollector;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.comm.data.MemoryCpuInfoBean;
import com.ixreza.agent.android.comm.data.MethodInfoBean;
import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.comm.data.ThirdContentBean;
import com.ixreza.agent.android.comm.data.ThreadInfoBean;
import com.ixreza.agent.android.comm.data.WebViewErrorBean;
import com.ixreza.agent.android.comm.data.WebViewInfoBean;
import com.ixreza.agent.android.comm.data.WebviewResultBean;
import com.ixreza.agent.android.comm.data.XhrDataBean;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.KyLooperThread;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.filter.FilterTarget;
import com.ixreza.http.HttpClient;
import com.ixreza.http.HttpResponse;
import com.ixreza.interact.InteractCollector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;
import com.ixreza.sample.SampleFilter;
import com.ixreza.upload.UploadFilter;
import com.ixreza.useraction.UserActionTracker;
import app.activity.ActivityMonitorHolder;
import app.activity.ActivityResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ActivityHandler {
    /**
     * Supplied through initInstance. While it is null, resumeActivity, recordAction, flushActions,
     * sendPausedMessage, the static resume and pause hooks and sendCrashSafeGuardMessage all do
     * nothing.
     */
    public AgentController agentController;
    /**
     * Starts as "Launcher" and is overwritten by the lifecycle record methods. onActivityResume
     * writes "err" when it is given a null or empty name.
     */
    public String activityName;
    /**
     * Stays null until startHandler runs, and sendActivityMessage checks for that, so early
     * lifecycle calls post nothing rather than failing.
     */
    public Handler handler;
    /**
     * Serialises updateActivityRecords and clearActivityRecords, so the read, remove and re-add of
     * the last record and the update of lastActivityTime happen together.
     */
    public ReentrantLock lock;
    public Logger logger;
    /**
     * Set only by resumeActivity, and never reset to false afterwards.
     */
    public boolean running;
    /**
     * The uptimeMillis stamps below are the bases that reportActivityDuration chooses between.
     * onActivityPause zeroes all four so that each activity cycle starts fresh.
     */
    public long activityStartMs = 0;
    /**
     * Written by recordActivityStart. reportActivityDuration uses it as its third choice of base.
     */
    public long activityPauseMs = 0;
    /**
     * Set by reportActivityDuration to the moment the duration was measured.
     */
    public long activityEndMs = 0;
    /**
     * Written by recordResumeTime. It is the second choice of base after activityStartMs.
     */
    public long activityResumeMs = 0;
    /**
     * activityResumeUs and activityPauseUs are microsecond values from toUptimeMicrosOrDefault.
     */
    public long activityResumeUs = 0;
    /**
     * Set by onActivityPause and copied into activityInfo.endTimeUs.
     */
    public long activityPauseUs = 0;
    /**
     * The start time, in microseconds, of the newest record in activityRecords. Zero means there
     * is no record yet, so nothing needs rewriting.
     */
    public long lastActivityTime = 0;
    /**
     * Created by the constructor but not started. startHandler starts it and binds handler to its
     * looper.
     */
    public LooperThread workerThread = null;
    /**
     * Each entry is "<microseconds>@<activity>", optionally followed by "@<events>" once the
     * activity pauses. The copy-on-write list lets getActivityRecords copy it while other threads
     * change it.
     */
    public List<String> activityRecords = null;
    /**
     * Holds the start and end time and the name of the current activity. reportActivityDuration
     * also stores the load time in it.
     */
    public ActivityResult activityInfo = new ActivityResult(this);
    /**
     * Names are pushed on each resume and popped on pause only when the top matches the pausing
     * name.
     */
    public Stack<String> activityStack = null;

    /**
     * Measures how long the activity took to appear and stores it in activityInfo.loadTimeUs.
     */
    public final void reportActivityDuration(String activityName) {
        long delayOrDefault;
        try {
            // Stamped before any check, so the end time and the load time are recorded even when
            // collection is disabled or the name is invalid.
            this.activityEndMs = SystemClock.uptimeMillis();
            // The base is chosen in this order: the create stamp, then the resume stamp, then the
            // stamp from recordActivityStart. For example, a start at 1000 ms and an end at 1350
            // ms gives 350 ms.
            if (this.activityStartMs != 0) {
                delayOrDefault = this.activityEndMs - this.activityStartMs;
            } else if (this.activityResumeMs != 0) {
                delayOrDefault = this.activityEndMs - this.activityResumeMs;
            } else {
                // With no stamp at all, the duration falls back to a fixed 100 ms.
                delayOrDefault = this.activityPauseMs != 0 ? this.activityEndMs - this.activityPauseMs : 100L;
            }
            // Converts milliseconds to microseconds, so 350 ms becomes 350000.
            this.activityInfo.loadTimeUs = delayOrDefault * 1000;
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            if (!AgentController.isValidActivity(activityName)) {
                return;
            }
            // Only valid activities with collection enabled reach InteractCollector, but
            // loadTimeUs has already been set.
            InteractCollector.recordResumeTime(activityName, this.activityEndMs);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Records the create time. Unlike most hooks here, it does not check whether data collection
     * is enabled.
     */
    public final void recordActivityCreate(String activityName) {
        try {
            // The stamp is taken even for names that AgentController rejects, so
            // reportActivityDuration still has a base for them.
            this.activityStartMs = SystemClock.uptimeMillis();
            if (!AgentController.isValidActivity(activityName)) {
                return;
            }
            // activityName changes only for valid activities.
            this.activityName = activityName;
            InteractCollector.recordCreate(activityName, this.activityStartMs);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Re-stamps activityStartMs when the view is created, which moves the base that
     * reportActivityDuration measures from.
     */
    public final void recordActivityCreateView(String activityName) {
        try {
            this.activityStartMs = SystemClock.uptimeMillis();
            // Only collection is checked here, not AgentController.isValidActivity, so every name
            // is forwarded.
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            this.activityName = activityName;
            InteractCollector.recordCreateView(activityName, this.activityStartMs);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Stamps activityPauseMs even when collection is off or the name is invalid.
     */
    public final void recordActivityStart(String activityName) {
        try {
            this.activityPauseMs = SystemClock.uptimeMillis();
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            if (!AgentController.isValidActivity(activityName)) {
                return;
            }
            this.activityName = activityName;
            InteractCollector.recordStart(activityName, this.activityPauseMs);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Marks the end of view creation and, like recordActivityCreateView, skips the validity check
     * on the name.
     */
    public final void recordActivityCreateViewEnd(String activityName) {
        try {
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            InteractCollector.recordCreateViewNow(activityName);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Has no checks at all. The stamp becomes reportActivityDuration's base whenever
     * activityStartMs is zero.
     */
    public final void recordResumeTime() {
        this.activityResumeMs = SystemClock.uptimeMillis();
    }

    public final void recordActivityStartEnd(String activityName) {
        try {
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            if (!AgentController.isValidActivity(activityName)) {
                return;
            }
            InteractCollector.recordStartNow(activityName);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    public final void recordActivityResume(String activityName) {
        try {
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            if (!AgentController.isValidActivity(activityName)) {
                return;
            }
            InteractCollector.recordResume(activityName, SystemClock.uptimeMillis());
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Counts a resume for activityName, starts an action for it and queues message 8 on the worker
     * thread.
     */
    public final void resumeActivity(String activityName, String previousName) {
        try {
            // Flips once, on the first activity resume seen, whether or not collection is enabled.
            if (!this.running) {
                this.running = true;
                AgentConfig.defaultLogger.info("IxreZaAgent running");
            }
            if (AgentConfig.getInstance().getDataCollectEnabled() && this.agentController != null) {
                // The validity check applies to previousName, not to activityName. If previousName
                // is rejected, nothing is recorded for this resume.
                if (!AgentController.isValidActivity(previousName)) {
                    return;
                }
                // One timestamp feeds both InteractCollector and the queued message, so both see
                // the same resume time.
                long uptimeMillis = SystemClock.uptimeMillis();
                InteractCollector.recordResume(activityName, uptimeMillis);
                ActionCollector.startAction(activityName);
                sendActivityMessage(8, activityName, uptimeMillis);
            }
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Adds an action for the activity when collection is on, a controller is set and the name is
     * valid.
     */
    public final void recordAction(String activityName) {
        try {
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            if (this.agentController != null) {
                if (!AgentController.isValidActivity(activityName)) {
                    return;
                }
                ActionCollector.addAction(activityName);
            }
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    public final void recordActivityCreateEnd(String activityName) {
        try {
            if (!AgentConfig.getInstance().getDataCollectEnabled()) {
                return;
            }
            if (!AgentController.isValidActivity(activityName)) {
                return;
            }
            InteractCollector.recordCreateNow(activityName);
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Flushes ActionCollector only when a controller is present and collection is enabled.
     */
    public final void flushActions() {
        try {
            if (this.agentController != null && AgentConfig.getInstance().getDataCollectEnabled()) {
                ActionCollector.flush();
            }
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Queues message 9 for a valid activity. It also needs the controller's activity monitor
     * switch to be on.
     */
    public final void sendPausedMessage(String activityName) {
        try {
            if (AgentConfig.getInstance().getDataCollectEnabled() && this.agentController != null
                    && this.agentController.isActivityMonitorEnabled()) {
                if (!AgentController.isValidActivity(activityName)) {
                    return;
                }
                sendActivityMessage(9, activityName, SystemClock.uptimeMillis());
            }
        } catch (Exception e) {
            this.logger.exception("WiseAPMSDK-ACI", e);
        }
    }

    /**
     * Packs the activity name and time into a Bundle under "acName" and "acTimeMs". The message is
     * silently dropped if handler is missing or the worker thread is not alive.
     */
    private void sendActivityMessage(int what, String acName, long acTimeMs) {
        Handler handler = this.handler;
        if (handler != null) {
            Thread thread = this.workerThread;
            if (thread != null && thread.isAlive()) {
                // Message.obtain(handler) sets the message target, so sendMessage delivers it to
                // that handler's looper thread.
                Message message = Message.obtain(handler);
                message.what = what;
                Bundle bundle = new Bundle();
                bundle.putString("acName", acName);
                bundle.putLong("acTimeMs", acTimeMs);
                message.setData(bundle);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, and its success result is ignored.
     */
    public static void putSharedPreferenceLong(Context context, String name, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Like the long variant, this uses commit(), which blocks until the value is written.
     */
    public static void putSharedPreferenceString(Context context, String name, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putSharedPreferenceInt(Context context, String name, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putSharedPreferenceBoolean(Context context, String name, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * The getters below return fixed defaults for missing keys: -1, the four-character string
     * "null", -1 and false. Callers cannot tell a stored -1 from an absent key.
     */
    public static long getSharedPreferenceLong(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, -1L);
    }

    /**
     * A missing key returns the text "null", not a null reference.
     */
    public static String getSharedPreferenceString(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "null");
    }

    public static int getSharedPreferenceInt(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, -1);
    }

    /**
     * An absent key reads as false, which sendCrashSafeGuardMessage treats as "not yet guarded".
     */
    public static boolean getSharedPreferenceBoolean(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Sets up an idle instance. No messages can be sent until startHandler starts the thread and
     * creates handler.
     */
    public ActivityHandler() {
        this.handler = null;
        this.activityName = "Launcher";
        this.running = false;
        this.logger = Log2.getLogger();
        this.activityRecords = new CopyOnWriteArrayList<>();
        this.activityStack = new Stack<>();
        this.lock = new ReentrantLock();
        this.workerThread = new KyLooperThread("ActivityHandler");
    }

    /**
     * Delegates to the no-argument constructor and ignores the byte.
     */
    public ActivityHandler(byte b) {
        this();
    }

    public static AgentController getAgentController(ActivityHandler activityHandler) {
        return activityHandler.agentController;
    }

    /**
     * Returns the shared instance held by ActivityMonitorHolder and leaves its controller
     * unchanged.
     */
    public static ActivityHandler getInstance() {
        return initInstance(null);
    }

    /**
     * A non-null controller replaces the controller of the single shared instance, so a later call
     * with another controller overwrites the first.
     */
    public static ActivityHandler initInstance(AgentController controller) {
        if (controller != null) {
            ActivityMonitorHolder.getInstance().agentController = controller;
        }
        return ActivityMonitorHolder.getInstance();
    }

    /**
     * Writes to the Android log only while netLogEnabled is set. logNetError does the same at
     * error level.
     */
    public static void logNetInfo(String message) {
        if (AgentConfig.getInstance().netLogEnabled.get()) {
            Log.i("NetLog", message);
        }
    }

    public static void logNetError(String message) {
        if (AgentConfig.getInstance().netLogEnabled.get()) {
            Log.e("NetLog", message);
        }
    }

    // Packs an IPv4 address into a number; -1 when the address is missing or invalid.
    public static long ipToLong(String ip) {
        long result = -1L;
        if (ip != null) {
            try {
                if (ip.length() != 0) {
                    byte[] address = ipToBytes(ip);
                    int low = address[3] & 0xff | address[2] << 8 & 0xff00 | address[1] << 16 & 0xff0000;
                    result = address[0] << 24 & 0xff000000L | low;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Anything that InetAddress.getByName rejects is rethrown as IllegalArgumentException.
     * ipToLong catches it and returns -1.
     */
    public static byte[] ipToBytes(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            throw new IllegalArgumentException(ip + " is invalid IP");
        }
    }

    /**
     * Issues a GET request and reads the trimmed response body as an IP address. Any status other
     * than 200, a null response or any exception gives -1.
     */
    public static long fetchRemoteIp(String url) {
        long result = -1L;
        if (url != null && url.length() != 0) {
            try {
                HttpResponse response = HttpClient.getInstance().get(url);
                if (response != null && response.statusCode == 200) {
                    result = ipToLong(new String(response.body).trim());
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    // Up to three rounds of three attempts, waiting a minute between rounds.
    public static long fetchRemoteIpWithRetry(String url) throws Exception {
        int attempts = 3;
        int rounds = 3;
        // Trace: three failures bring attempts to 0 and rounds to 2, then the code sleeps and
        // resets attempts. The ninth failure brings rounds to 0 and returns -1 without a third
        // sleep, so there are at most nine requests and two waits.
        while (attempts > 0 && rounds > 0) {
            long ip = fetchRemoteIp(url);
            if (ip != -1L) {
                return ip;
            }
            if (--attempts == 0) {
                if (--rounds == 0) {
                    return -1L;
                }
                try {
                    // An interrupt during the wait restores the interrupt flag and ends the retries.
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1L;
                }
                attempts = 3;
            }
        }
        return -1L;
    }

    /**
     * Starts the worker thread and then builds app.activity.ActivityHandler, a different class
     * with the same simple name, on that thread's looper.
     */
    public final void startHandler() {
        try {
            // A second call fails here because a thread cannot be started twice. The Throwable
            // catch logs it and leaves the existing handler in place.
            this.workerThread.start();
            this.handler = new app.activity.ActivityHandler(this, this.workerThread.getLooper());
            if (AgentConfig.getInstance().debugEnabled.get()) {
                this.logger.info("Activity started successed!");
            }
        } catch (Throwable th) {
            this.logger.exception("ActivityHandler startHandler", th);
        }
    }

    /**
     * Static, so the instance is passed in explicitly. The whole resume is ignored when there is
     * no controller or the activity switch is off.
     */
    public static void onActivityResume(ActivityHandler activityHandler, String activityName, long timeMs) {
        AgentController agentController = activityHandler.agentController;
        if (agentController == null || !agentController.getSdkComm().getActivitySwitch().isEnabled()) {
            return;
        }
        if (activityName != null && activityName.length() > 0) {
            activityHandler.activityName = activityName;
        } else {
            activityHandler.activityName = "err";
        }
        // Set before updateActivityRecords, which reads activityResumeUs both for the new entry
        // and for the previous entry's duration.
        activityHandler.activityResumeUs = toUptimeMicrosOrDefault(timeMs);
        // Pushing here lets onActivityPause match the pausing name against the top of the stack.
        activityHandler.activityStack.push(activityHandler.activityName);
        activityHandler.updateActivityRecords(activityHandler.activityRecords);
        // The record's start comes from the same microsecond value used in activityRecords.
        activityHandler.activityInfo.startTimeUs = activityHandler.activityResumeUs;
        ActivityResult activityResult = activityHandler.activityInfo;
        // Clearing the end time marks the activity as still running until onActivityPause sets it.
        activityResult.endTimeUs = 0L;
        activityResult.activityName = activityHandler.activityName;
        if (AgentConfig.getInstance().debugEnabled.get()) {
            activityHandler.logger.debug("ActivityInfo add record  activityName=" + activityHandler.activityName + "\n" + activityHandler.activityInfo.toString());
        }
    }

    // Rewrites the previous entry with its duration, then appends "<start>@<activity>".
    private void updateActivityRecords(List<String> list) {
        // The lock is taken only when this thread does not already appear to hold it, and the
        // finally block releases it only if the current thread owns it.
        if (!Thread.holdsLock(this.lock)) {
            this.lock.lock();
        }
        try {
            try {
                // A zero lastActivityTime means the list has no entry of ours yet.
                // activityResumeUs always comes from toUptimeMicrosOrDefault and is therefore positive,
                // so zero cannot be a real start. Example: A resumes at 5000, giving ["5000@A"]; B
                // resumes at 8000, giving ["3000@A", "8000@B"].
                if (this.lastActivityTime != 0) {
                    // Precondition: the list must be non-empty whenever lastActivityTime is
                    // non-zero, which holds when the list is emptied only through
                    // clearActivityRecords. Otherwise get(-1) throws, the catch logs it, and no
                    // new entry is added.
                    int lastIndex = list.size() - 1;
                    String record = list.get(lastIndex);
                    int indexOf = record.indexOf("@");
                    list.remove(lastIndex);
                    // Everything after the first "@" is kept, so events appended on pause survive.
                    // "5000@A@tap" followed by a resume at 8000 becomes "3000@A@tap".
                    list.add((this.activityResumeUs - this.lastActivityTime) + "@" + record.substring(indexOf + 1, record.length()));
                }
                list.add(this.activityResumeUs + "@" + this.activityName);
                this.lastActivityTime = this.activityResumeUs;
            } catch (Exception e) {
                this.logger.error("ActivityInfo -- update createACStream exception");
            }
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    /**
     * Returns a copy, so callers can change it without touching the shared list.
     */
    public final List<String> getActivityRecords() {
        try {
            List<String> result = new ArrayList<>();
            if (this.activityRecords.size() > 0) {
                result.addAll(this.activityRecords);
            } else {
                // With no records yet, one synthetic "Launcher" entry is built from the current
                // uptime in microseconds, plus the pending user events if there are any. The
                // events are not cleared here.
                long uptimeMicros = AgentConfig.getUptimeMicros();
                String dumpEvents = UserActionTracker.getInstance().dumpEvents();
                if (dumpEvents != null) {
                    result.add(uptimeMicros + "@Launcher@" + dumpEvents);
                } else {
                    result.add(uptimeMicros + "@Launcher");
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null rather than an empty list.
            return null;
        }
    }

    /**
     * Closes the current activity, commits the activity data through the controller and attaches
     * the user action chain to the newest record.
     */
    public static void onActivityPause(ActivityHandler activityHandler, String activityName, long timeMs) {
        if (activityName == null) {
            activityHandler.logger.error("activity name null!!!");
            return;
        }
        if (activityHandler.agentController != null && activityHandler.agentController.getSdkComm().getActivitySwitch().isEnabled()) {
            // With an empty stack, the data is committed without touching activityInfo.
            if (activityHandler.activityStack.size() <= 0) {
                AgentController agentController = activityHandler.agentController;
                if (agentController != null) {
                    agentController.getSdkComm().commitActivity();
                }
            } else if (activityHandler.activityStack.peek().equals(activityName)) {
                activityHandler.activityStack.pop();
                activityHandler.activityPauseUs = toUptimeMicrosOrDefault(timeMs);
                activityHandler.activityInfo.endTimeUs = activityHandler.activityPauseUs;
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    activityHandler.logger.debug(activityHandler.activityInfo.toString());
                }
                AgentController agentController = activityHandler.agentController;
                if (agentController != null) {
                    agentController.getSdkComm().commitActivity();
                }
            }
            // The events are dumped and then cleared, so each action chain is attached to exactly
            // one record.
            String dumpEvents = UserActionTracker.getInstance().dumpEvents();
            if (AgentConfig.getInstance().debugEnabled.get()) {
                activityHandler.logger.info("ixrezaOnPause actionChain : " + dumpEvents);
            }
            UserActionTracker.getInstance().clearEvents();
            int size = activityHandler.activityRecords.size();
            if (size > 0) {
                try {
                    // The last record is replaced by "<record>@<events>", for example "3000@A"
                    // becomes "3000@A@tap". updateActivityRecords keeps that suffix when it later
                    // rewrites the entry.
                    String record = activityHandler.activityRecords.get(size - 1);
                    if (dumpEvents != null) {
                        record = record + "@" + dumpEvents;
                    }
                    activityHandler.activityRecords.remove(size - 1);
                    activityHandler.activityRecords.add(record);
                } catch (Exception e) {
                    activityHandler.logger.error("ActivityHandler onPause Exception:" + e.getMessage());
                }
            }
            // Zeroing the four stamps makes the next reportActivityDuration measure only from
            // stamps taken in the next cycle.
            activityHandler.activityStartMs = 0L;
            activityHandler.activityPauseMs = 0L;
            activityHandler.activityEndMs = 0L;
            activityHandler.activityResumeMs = 0L;
        }
    }

    // Replaces each list of objects with a row of keys followed by one row of values per object.
    public static String compactUploadData(String data) {
        // The input must hold "udr" with a "d" array of records. Bad JSON or a missing "udr" or
        // "d" ends in the outer catch and returns null.
        try {
            JSONObject root = new JSONObject(data);
            JSONObject udr = root.getJSONObject("udr");
            JSONArray records = udr.getJSONArray("d");
            int length = records.length();
            JSONArray compacted = new JSONArray();
            for (int i = 0; i < length; i++) {
                JSONObject record = records.getJSONObject(i);
                // Each section is converted inside its own try, so a missing or malformed key only
                // logs and leaves that section as it was.
                try {
                    JSONArray source = record.getJSONArray("nr");
                    JSONArray rows = new JSONArray();
                    // The key row goes first, followed by one values row per object. For example,
                    // two objects become [KEYS, values1, values2].
                    rows.put(NetResultBean.KEYS);
                    for (int j = 0; j < source.length(); j++) {
                        rows.put(NetResultBean.getNetResultValues(source.getJSONObject(j)));
                    }
                    record.remove("nr");
                    record.put("nr", rows);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse nr exception", e);
                }
                try {
                    JSONArray source = record.getJSONArray("wr");
                    JSONArray rows = new JSONArray();
                    rows.put(WebviewResultBean.KEYS);
                    for (int j = 0; j < source.length(); j++) {
                        rows.put(WebviewResultBean.getWebViewResultValues(source.getJSONObject(j)));
                    }
                    record.remove("wr");
                    record.put("wr", rows);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse wr exception", e);
                }
                try {
                    JSONArray source = record.getJSONArray("wi");
                    JSONArray rows = new JSONArray();
                    rows.put(WebViewInfoBean.KEYS);
                    for (int j = 0; j < source.length(); j++) {
                        rows.put(WebViewInfoBean.getWebViewInfoValues(source.getJSONObject(j)));
                    }
                    record.remove("wi");
                    record.put("wi", rows);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse wi exception", e);
                }
                try {
                    JSONArray source = record.getJSONArray("we");
                    JSONArray rows = new JSONArray();
                    rows.put(WebViewErrorBean.KEYS);
                    for (int j = 0; j < source.length(); j++) {
                        rows.put(WebViewErrorBean.getWebViewErrorValues(source.getJSONObject(j)));
                    }
                    record.remove("we");
                    record.put("we", rows);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse we exception", e);
                }
                try {
                    JSONArray source = record.getJSONArray("wa");
                    JSONArray rows = new JSONArray();
                    rows.put(XhrDataBean.KEYS);
                    int sourceLength = source.length();
                    for (int j = 0; j < sourceLength; j++) {
                        rows.put(XhrDataBean.getXhrValues(source.getJSONObject(j)));
                    }
                    record.remove("wa");
                    record.put("wa", rows);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse wa exception", e);
                }
                // The "ti", "mi" and "mc" lists of "i" share one try. If "ti" is missing, "mi" and
                // "mc" stay unconverted. If "mi" fails, the already converted "ti" remains because
                // info is changed in place.
                try {
                    JSONObject info = record.getJSONObject("i");
                    JSONArray threadSource = info.getJSONArray("ti");
                    JSONArray threadRows = new JSONArray();
                    threadRows.put(ThreadInfoBean.KEYS);
                    for (int j = 0; j < threadSource.length(); j++) {
                        threadRows.put(ThreadInfoBean.getThreadInfoValues(threadSource.getJSONObject(j)));
                    }
                    info.remove("ti");
                    info.put("ti", threadRows);
                    JSONArray methodSource = info.getJSONArray("mi");
                    JSONArray methodRows = new JSONArray();
                    methodRows.put(MethodInfoBean.KEYS);
                    for (int j = 0; j < methodSource.length(); j++) {
                        methodRows.put(MethodInfoBean.getMethodInfoValues(methodSource.getJSONObject(j)));
                    }
                    info.remove("mi");
                    info.put("mi", methodRows);
                    JSONArray memoryCpuSource = info.getJSONArray("mc");
                    JSONArray memoryCpuRows = new JSONArray();
                    memoryCpuRows.put(MemoryCpuInfoBean.KEYS);
                    for (int j = 0; j < memoryCpuSource.length(); j++) {
                        memoryCpuRows.put(MemoryCpuInfoBean.getMemoryCpuInfoValues(memoryCpuSource.getJSONObject(j)));
                    }
                    info.remove("mc");
                    info.put("mc", memoryCpuRows);
                    record.remove("i");
                    record.put("i", info);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse ir exception", e);
                }
                // The record-level "ti" is a list of thread objects. Only each thread's "tc" list
                // is compacted, and the thread objects keep their other fields.
                try {
                    JSONArray threads = new JSONArray();
                    JSONArray source = record.getJSONArray("ti");
                    for (int j = 0; j < source.length(); j++) {
                        JSONObject thread = source.getJSONObject(j);
                        JSONArray contentSource = thread.getJSONArray("tc");
                        JSONArray rows = new JSONArray();
                        rows.put(ThirdContentBean.KEYS);
                        for (int k = 0; k < contentSource.length(); k++) {
                            rows.put(ThirdContentBean.getThirdContentValues(contentSource.getJSONObject(k)));
                        }
                        thread.remove("tc");
                        thread.put("tc", rows);
                        threads.put(thread);
                    }
                    record.remove("ti");
                    record.put("ti", threads);
                } catch (Exception e) {
                    Log2.getLogger().exception("parse ti exception", e);
                }
                // Every record is kept in the output, whether or not its sections converted.
                compacted.put(record);
            }
            udr.remove("d");
            udr.put("d", compacted);
            root.remove("udr");
            root.put("udr", udr);
            return root.toString();
        } catch (Throwable e) {
            Log2.getLogger().exception("parse Upload data exception", e);
            return null;
        }
    }

    public final long getActivityStartMs() {
        return this.activityStartMs;
    }

    public final long getActivityPauseMs() {
        return this.activityPauseMs;
    }

    public final long getActivityEndMs() {
        return this.activityEndMs;
    }

    public final long getActivityResumeMs() {
        return this.activityResumeMs;
    }

    /**
     * Zeroing lastActivityTime together with the list lets the next resume append without
     * rewriting a previous entry, which keeps the precondition of updateActivityRecords.
     */
    public final void clearActivityRecords() {
        if (!Thread.holdsLock(this.lock)) {
            this.lock.lock();
        }
        try {
            this.lastActivityTime = 0L;
            if (this.activityRecords.size() > 0) {
                this.activityRecords.clear();
            }
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
    }

    public final long getActivityResumeUs() {
        return this.activityResumeUs;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final String getActivityName() {
        return this.activityName;
    }

    public final ActivityResult getActivityInfo() {
        return this.activityInfo;
    }

    /**
     * AgentConfig.toUptimeMicros is relied on to return a microsecond value. Zero or negative
     * results are replaced by 10000, which keeps every stored start time positive.
     */
    public static long toUptimeMicrosOrDefault(long uptimeMs) {
        long uptimeMicros = AgentConfig.toUptimeMicros(uptimeMs);
        return uptimeMicros <= 0 ? 10000L : uptimeMicros;
    }

    /**
     * Queues message 10 only when the controller, its SdkComm, context and crash guard are all
     * present, the guard is enabled, the "safeGuard" flag in "CrashSafeGuard" is false or absent,
     * and the handler thread is alive.
     */
    public final void sendCrashSafeGuardMessage() {
        try {
            if (this.agentController != null && this.agentController.getSdkComm() != null
                    && this.agentController.getContext() != null
                    && this.agentController.getSdkComm().getCrashGuard() != null
                    && !getSharedPreferenceBoolean(this.agentController.getContext(), "CrashSafeGuard", "safeGuard")
                    && this.agentController.getSdkComm().getCrashGuard().isGuardEnabled()
                    && this.handler != null && this.handler.getLooper().getThread().isAlive()) {
                this.handler.sendEmptyMessage(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These getters return a type-specific default instead of throwing when the key is absent or
     * cannot be converted: 0, 0.0, false or "".
     */
    public static double getJsonDouble(JSONObject object, String key) {
        try {
            return object.getDouble(key);
        } catch (JSONException e) {
            return 0.0;
        }
    }

    public static float getJsonFloat(JSONObject object, String key) {
        double value;
        try {
            value = object.getDouble(key);
        } catch (JSONException e) {
            return 0.0F;
        }
        // The double is narrowed to float, so precision beyond float range is lost.
        return (float) value;
    }

    public static int getJsonInt(JSONObject object, String key) {
        try {
            return object.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    public static boolean getJsonBoolean(JSONObject object, String key) {
        try {
            return object.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    public static long getJsonLong(JSONObject object, String key) {
        try {
            return object.getLong(key);
        } catch (JSONException e) {
            return 0L;
        }
    }

    public static Object getJsonValue(JSONObject object, String key) {
        try {
            return object.get(key);
        } catch (JSONException e) {
            // Returns an empty string rather than null when the key is absent.
            return "";
        }
    }

    public static String getJsonString(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public static boolean hasFilterValue(FilterTarget target) {
        return target != null && target.getValue() != null;
    }

    /**
     * A missing target or a null value is rejected without consulting UploadFilter.
     * isSampleAccepted does the same with SampleFilter.
     */
    public static boolean isUploadAccepted(FilterTarget target) {
        if (hasFilterValue(target)) {
            return UploadFilter.accept(target.getValue());
        }
        return false;
    }

    public static boolean isSampleAccepted(FilterTarget target) {
        if (hasFilterValue(target)) {
            return SampleFilter.accept(target.getValue());
        }
        return false;
    }

    /**
     * The result is read after gzipStream returns because closing the gzip stream writes the
     * trailer. Closing a ByteArrayOutputStream does not discard its contents.
     */
    public static byte[] gzipBytes(byte[] source) throws Exception {
        ByteArrayInputStream input = new ByteArrayInputStream(source);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        gzipStream(input, output);
        byte[] result = output.toByteArray();
        output.flush();
        output.close();
        input.close();
        return result;
    }

    /**
     * Closing the GZIPOutputStream finishes the compressed data and also closes outputStream. The
     * input stream is left open.
     */
    public static void gzipStream(InputStream inputStream, OutputStream outputStream) throws Exception {
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer, 0, 1024);
            if (read == -1) {
                break;
            }
            gzipOutputStream.write(buffer, 0, read);
        }
        gzipOutputStream.flush();
        gzipOutputStream.close();
    }

    /**
     * Failures are only printed, not thrown, so a partial target file may remain. Closing the
     * buffered output also finishes the gzip trailer.
     */
    public static void gzipFile(String sourceFile, String targetFile) {
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            bufferedOutputStream = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(targetFile)));
            while (true) {
                // Copies the file byte by byte, so any content comes back unchanged from gunzip.
                int read = bufferedInputStream.read();
                if (read == -1) {
                    break;
                }
                bufferedOutputStream.write(read);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Corrupt or non-gzip input makes GZIPInputStream throw, and the exception propagates to the
     * caller.
     */
    public static byte[] gunzipBytes(byte[] source) throws Exception {
        ByteArrayInputStream input = new ByteArrayInputStream(source);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        gunzipStream(input, output);
        byte[] result = output.toByteArray();
        output.flush();
        output.close();
        input.close();
        return result;
    }

    /**
     * The gzip stream, and with it inputStream, is closed only after a normal end of data.
     * outputStream is never closed here.
     */
    public static void gunzipStream(InputStream inputStream, OutputStream outputStream) throws Exception {
        GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
        byte[] buffer = new byte[1024];
        while (true) {
            int read = gzipInputStream.read(buffer, 0, 1024);
            if (read == -1) {
                gzipInputStream.close();
                return;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Maps a config-server response code to a description and sends a summary log that includes
     * the token, config URL and SDK versions.
     */
    public static void logResponseCode(boolean httpCode, int requestResponseCode) {
        String description;
        String message;
        String defaultDescription = "redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current number of samples is sampled> = Number of samples configured";
        String notParticipated = "redis filter\u2014\u2014> Did not participate in monthly live statistics and the current monthly control of the user monthly activity is unlimited and the current number of months is greater than the user live";
        String monthlyLiving = "redis filter\u2014\u2014> Not live in the live statistics of the current monthly live control users live more than the monthly living";
        String monthlySurvival = "redis filter\u2014\u2014> Not live in the live statistics of the current monthly survival of the user is greater than the configuration live";
        // The nested switches cover the bands 0–14, 20–27, 30–35, 40–43, 50–55 and 60–64. Any
        // other code gets the "no such" description.
        switch (requestResponseCode) {
            case 0:
                description = "Not http request";
                break;
            case 1:
                description = "The content length of Request is zero";
                break;
            case 2:
                description = "Read the content abnormal";
                break;
            case 3:
                description = "The channel reads data or the thread pool is experiencing an exception";
                break;
            case 4:
                description = "Protocol resolution exception";
                break;
            case 5:
                description = "Server internal exception";
                break;
            case 6:
                description = "Protocol configRequest is missing required parameters";
                break;
            case 7:
                description = "App does not exist";
                break;
            case 8:
                description = "App user does not exist";
                break;
            case 9:
                description = "App belongs to the user level does not exist";
                break;
            case 10:
                description = "App belongs to monthly control user does not exist";
                break;
            case 11:
                description = "App Monthly control User status does not exist";
                break;
            case 12:
                description = "App user status does not exist";
                break;
            case 13:
                description = "Return the response to redis cache";
                break;
            case 14:
                description = "Need to call the interface (config server return) to obtain a real ip address";
                break;
            default:
                switch (requestResponseCode) {
                    case 20:
                        description = "App Monthly control user is not enabled";
                        break;
                    case 21:
                        description = "App Monthly control user has expired";
                        break;
                    case 22:
                        description = "App Monthly control user has frozen";
                        break;
                    case 23:
                        description = "App user is not enabled";
                        break;
                    case 24:
                        description = "App user has expired";
                        break;
                    case 25:
                        description = "App user has been frozen";
                        break;
                    case 26:
                        description = "The client in the app client blacklist is filtered";
                        break;
                    case 27:
                        description = "The sdk version is less than or equal to the configuration sdk version is filtered";
                        break;
                    default:
                        switch (requestResponseCode) {
                            case 30:
                                description = "redis filter\u2014\u2014> Does not meet the filter conditions directly return";
                                break;
                            case 31:
                                description = notParticipated;
                                break;
                            case 32:
                                description = monthlyLiving;
                                break;
                            case 33:
                                description = monthlySurvival;
                                break;
                            case 34:
                                description = "redis filter\u2014\u2014> The day has been sampled and does not allow repeated sampling and is not retry";
                                break;
                            case 35:
                                description = "redis filter\u2014\u2014> Do not participate in sampling on that day and the number of samples is not all and the current day activity> = user configuration day";
                                break;
                            default:
                                switch (requestResponseCode) {
                                    case 40:
                                        description = "redis filter\u2014\u2014> The day has been sampled and allowed to repeat sampling";
                                        break;
                                    case 41:
                                        description = "redis filter\u2014\u2014> The day has been sampled and does not allow repeated sampling and is retry";
                                        break;
                                    case 42:
                                        description = "redis filter\u2014\u2014> The day is not involved in sampling and the number of samples is all";
                                        break;
                                    case 43:
                                        description = "redis filter\u2014\u2014> Monthly activity is unlimited and allows repeated sampling.";
                                        break;
                                    default:
                                        switch (requestResponseCode) {
                                            case 50:
                                                // Codes 50–52 reuse the texts of 31–33, and 54 and
                                                // 55 both use defaultDescription.
                                                description = notParticipated;
                                                break;
                                            case 51:
                                                description = monthlyLiving;
                                                break;
                                            case 52:
                                                description = monthlySurvival;
                                                break;
                                            case 53:
                                                description = "redis filter\u2014\u2014> Has been involved in sampling and does not allow repeated sampling and is not retry";
                                                break;
                                            case 54:
                                            case 55:
                                                description = defaultDescription;
                                                break;
                                            default:
                                                switch (requestResponseCode) {
                                                    case 60:
                                                        description = "redis filter\u2014\u2014> Has been involved in sampling and allowed to repeat sampling";
                                                        break;
                                                    case 61:
                                                        description = "redis filter\u2014\u2014>Has been involved in sampling and does not allow repeated sampling and is retry";
                                                        break;
                                                    case 62:
                                                        description = "redis filter\u2014\u2014> The custom split scheme is selected without sampling and the number of samples is not all and the current sampled number <number of samples configured";
                                                        break;
                                                    case 63:
                                                        description = "redis filter\u2014\u2014> No sample is sampled and the number of samples is not all and the current sampled number less than number of samples configured";
                                                        break;
                                                    case 64:
                                                        description = "redis filter\u2014\u2014> No sample is sampled and the number of samples is all";
                                                        break;
                                                    default:
                                                        description = "no such resposeCode";
                                                        break;
                                                }
                                                break;
                                        }
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
        AgentConfig.defaultLogger.info("response code : " + httpCode + "(" + requestResponseCode + ")");
        // The first line of the message depends on httpCode and, when it is true, on whether a
        // crash trail was reported.
        if (!httpCode) {
            message = "服务器返回不抓数据\n";
        } else if (AgentConfig.getInstance().getCrashTrailReported()) {
            message = "Config连接成功\n" + "\n上次app发生examplesoft崩溃，本次只启动崩溃收集功能";
        } else {
            message = "Config连接成功\n";
        }
        CommonUtils.sendLog((message + "appkey为:" + AgentConfig.getInstance().getToken() + "\n") + ("config地址为:" + AgentConfig.getInstance().getConfigUrl() + "\n") + ("sdk版本号为:" + Agent.getAgentVersion() + "/" + Agent.getClassRewriterVersion() + "\n") + ("(config返回状态码为：" + requestResponseCode + " " + description + ")"));
    }

    public static int getNetProtocolType(String sdkUrl) {
        return CommonUtils.isBlank(sdkUrl) ? 1 : sdkUrl.startsWith("https://") ? 2 : 1;
    }

    public static int getH2ProtocolType(String sdkUrl) {
        if (CommonUtils.isBlank(sdkUrl)) {
            return 3;
        }
        return (sdkUrl.startsWith("https://") || sdkUrl.startsWith("h2://")) ? 4 : 3;
    }

    public static int getWsProtocolType(String sdkUrl) {
        if (CommonUtils.isBlank(sdkUrl)) {
            return 5;
        }
        return (sdkUrl.startsWith("https://") || sdkUrl.startsWith("wss://")) ? 6 : 5;
    }

    // Replaces the first IPv4 address in the url by the host that alone resolves to it.
    public static String replaceIpInUrl(String url, Map<String, List<String>> dnsMap) {
        // Each octet is limited to 0–255, and only the first match is replaced. url must be
        // non-null because the matcher is built before any check.
        Matcher matcher = Pattern.compile("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)")
                .matcher(url);
        String ip;
        if (matcher.find()) {
            ip = matcher.group();
        } else {
            ip = "";
        }
        if (ip != null && !"".equals(ip) && dnsMap != null) {
            String host = findHostForIp(dnsMap, ip);
            if (host != null && !"".equals(host)) {
                url = url.substring(0, matcher.start()) + host + url.substring(matcher.end());
            }
        }
        return url;
    }

    /**
     * Matches by exact string membership in each host's address list. It returns "" when no host
     * or more than one host lists the IP, which leaves the URL unchanged.
     */
    public static String findHostForIp(Map<String, List<String>> dnsMap, String ip) {
        List<String> hosts = new ArrayList<>();
        if (dnsMap != null) {
            for (String host : dnsMap.keySet()) {
                List<String> addresses = dnsMap.get(host);
                if (addresses != null && addresses.size() > 0 && addresses.contains(ip)) {
                    hosts.add(host);
                }
            }
        }
        return hosts.size() == 1 ? hosts.get(0) : "";
    }

    /**
     * Maps each code from -16 to 6 to a fixed code. For example, -1 becomes 21013 and 0 becomes
     * 20006. Anything outside that range becomes 691.
     */
    public static int toNetErrorCode(int code) {
        switch (code) {
            case -16:
                return 21014;
            case -15:
                return 21012;
            case -14:
                return 21006;
            case -13:
                return 21005;
            case -12:
                return 21002;
            case -11:
                return 21004;
            case -10:
                return 21016;
            case -9:
                return 21010;
            case -8:
                return 21011;
            case -7:
                return 21008;
            case -6:
                return 21003;
            case -5:
                return 21009;
            case -4:
                return 21001;
            case -3:
                return 21015;
            case -2:
                return 21007;
            case -1:
                return 21013;
            case 0:
                return 20006;
            case 1:
                return 20002;
            case 2:
                return 20003;
            case 3:
                return 20007;
            case 4:
                return 20001;
            case 5:
                return 20004;
            case 6:
                return 20005;
            default:
                return 691;
        }
    }

    /**
     * 0 becomes 200, 100–104 become 610–614, and 110, 111 and 113 become 615, 616 and 617. 700–704
     * and 751–765 pass through unchanged, and every other code, 112 included, returns defaultCode.
     */
    public static int toStatusCode(int code, int defaultCode) {
        switch (code) {
            case 0:
                return 200;
            case 113:
                return 617;
            case 110:
                return 615;
            case 111:
                return 616;
            case 100:
                return 610;
            case 101:
                return 611;
            case 102:
                return 612;
            case 103:
                return 613;
            case 104:
                return 614;
            case 700:
            case 701:
            case 702:
            case 703:
            case 704:
            case 751:
            case 752:
            case 753:
            case 754:
            case 755:
            case 756:
            case 757:
            case 758:
            case 759:
            case 760:
            case 761:
            case 762:
            case 763:
            case 764:
            case 765:
                return code;
            default:
                return defaultCode;
        }
    }
}
