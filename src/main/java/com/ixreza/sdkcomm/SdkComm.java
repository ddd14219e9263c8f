/*
 * Holds the agent's collector session: a config phase first, then record collection and upload.
 * startConfig spawns one thread that calls requestConfig every 10 seconds until applyConfig marks
 * the state configured, or until this module or the controller stops. applyConfig copies the
 * answer into AgentConfig and the preferences and sets uploadState. collect turns what the
 * tracker, the net metrics, the WebView module and the stored crashes hold into one record in
 * pending. sendPending ships a snapshot of pending and removes it only on code 19 or 80; the
 * crashesPending flag ties deletion of the stored crashes to that acceptance. The collect and send
 * entry points are synchronized on this object.
 */
package com.ixreza.sdkcomm;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ixreza.action.ActionCollector;
import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.data.ActivityResultBean;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.transfer.ConfigRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKRequestBean;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.ixreza.agent.android.comm.upload.UploadEntry;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.AgentImpl;
import com.ixreza.config.MonitorBase;
import com.ixreza.core.AgentContext;
import com.ixreza.crash.CrashReporter;
import com.ixreza.device.AppInfo;
import com.ixreza.reduction.ConfigReduction;
import com.ixreza.tracker.EventTracker;

import app.activity.ActivityResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The agent's link to the collector. Started by ActionCollector.startCollecting, it asks for the
 * configuration on its own thread (every 10 s until an answer comes) and applies the answer; the
 * UploadHandler then has it collect the records of the modules and upload them on the interval
 * the config sets. Records stay pending until the collector accepts them (19 or 80); whatever is
 * still pending at exit is saved to exit_upload and resent by the next run.
 */
public final class SdkComm extends MonitorBase {
    public static final String EXIT_UPLOAD_FILE = "exit_upload";

    public final AgentController controller;
    public AgentContext agentContext;
    public ApmDataSender requester;
    public Thread configThread;

    public final ConfigState configState = new ConfigState();
    public final Recorder recorder = new Recorder();
    public final UploadStatus uploadStatus = new UploadStatus();
    public final UploadManager uploadManager = new UploadManager();
    /**
     * Switch and Guard wrap the AtomicBoolean objects held by AgentConfig itself, so later changes
     * to those flags are seen here without copying.
     */
    public final Switch activitySwitch = new Switch(AgentConfig.getInstance().activityReportEnabled);
    public final Switch crashSwitch = new Switch(AgentConfig.getInstance().crashTraceEnabled);
    public final Guard crashGuard = new Guard(AgentConfig.getInstance().safeGuardEnabled);

    /**
     * Upload requests not accepted yet, oldest first.
     */
    public final List<UploadDataRequestBean> pending = new CopyOnWriteArrayList<>();
    /**
     * -1 until a config is accepted, and after a refused one.
     */
    public volatile int uploadState = -1;
    /**
     * 60 s until a config gives a positive mUploadInterval in seconds; for example, 30 becomes
     * 30000 ms.
     */
    public volatile long uploadIntervalMs = 60000L;
    // The stored crashes are in a pending record; they are deleted once it is accepted.
    public boolean crashesPending = false;

    public SdkComm(AgentController controller) {
        super(controller);
        this.controller = controller;
    }

    //==================配置==================//
    public static boolean isConfigNeeded(Context context) {
        // True once the current time reaches the end of the reduction window that applyConfig may
        // have started.
        return ConfigReduction.isAllowed(context);
    }

    public final synchronized void startConfig() {
        // While a config thread is alive, or once the state is configured, a further call does
        // nothing, so at most one config loop runs.
        if (configState.configured || (configThread != null && configThread.isAlive())) {
            return;
        }
        configThread = new Thread("WiseAPMSDK-Config") {
            @Override
            public void run() {
                // The running flag, the configured flag and the controller's stop flag are checked
                // before each try. The sleep follows a failed try, so the first request goes out
                // at once.
                while (running && !configState.configured && !controller.isStopped()) {
                    requestConfig();
                    if (configState.configured) {
                        break;
                    }
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop for good; only a new startConfig call starts
                        // another.
                        return;
                    }
                }
            }
        };
        configThread.start();
    }

    public final void requestConfig() {
        AgentConfig config = AgentConfig.getInstance();
        ConfigRequestBean request = new ConfigRequestBean();
        // Prefers the controller's AppInfo, which already applies the configured version override,
        // and falls back to the config value when no AppInfo exists yet.
        request.mAppVersion = controller.appInfo != null ? controller.appInfo.getAppVersion() : config.getAppVersion();
        request.mChannelId = config.getChannelId(controller.getContext());
        request.mRymVersion = config.getRymVersion();
        SDKResponseBean response = getRequester().sendConfigRequest(request, false);
        // A missing answer, or one without a config part, leaves configured false, so the thread
        // retries after its sleep.
        if (response == null || response.mConfigResponse == null) {
            logger.warn("No config response, retry later");
            return;
        }
        applyConfig(response.mConfigResponse);
    }

    /**
     * A refused config (code other than 19 or 80) leaves the agent unconfigured for uploads, so
     * the UploadHandler stops it; its config reduction window applies either way.
     */
    public final void applyConfig(SDKResponseBean.ConfigResponseBean response) {
        Context context = controller.getContext();
        AgentConfig config = AgentConfig.getInstance();
        // The window starts before the code check, so even a refused answer delays later config
        // requests. For example, 30 sets the window's end 30 × 60000 ms from now.
        if (response.mConfigReductionTime != null && response.mConfigReductionTime > 0) {
            ConfigReduction.startWindow(context, response.mConfigReductionTime);
        }
        if (response.mResponseCode != 19 && response.mResponseCode != 80) {
            logger.warn("Config refused, response code " + response.mResponseCode);
            uploadState = -1;
            // configured with uploadState -1 ends the config thread's retries while
            // isUploadEnabled stays false, so nothing is sent.
            configState.configured = true;
            return;
        }
        // Each flag that is present is applied to the running config and persisted under its own
        // key. An absent (null) field leaves both untouched.
        if (response.mCrash != null) {
            config.setCrashReportEnabled(response.mCrash);
            AgentImpl.saveBoolean("configResponseCrash", response.mCrash);
        }
        if (response.mInteract != null) {
            config.setInteractReportEnabled(response.mInteract);
            AgentImpl.saveBoolean("configResponseInteract", response.mInteract);
        }
        if (response.mWebView != null) {
            config.setWebViewReportEnabled(response.mWebView);
            AgentImpl.saveBoolean("configResponseWebView", response.mWebView);
        }
        if (response.mAnr != null) {
            config.setAnrReportEnabled(response.mAnr);
            AgentImpl.saveBoolean("configResponseANR", response.mAnr);
        }
        if (response.mNet != null) {
            config.setLoadSoEnabled(response.mNet);
            AgentImpl.saveBoolean("configResponseNet", response.mNet);
        }
        if (response.mLag != null) {
            config.setFpsEnabled(response.mLag);
            AgentImpl.saveBoolean("configResponseLag", response.mLag);
        }
        if (response.mSession != null) {
            config.setSessionReportEnabled(response.mSession);
            AgentImpl.saveBoolean("configResponseSession", response.mSession);
        }
        if (response.mActivity != null) {
            config.setActivityReportEnabled(response.mActivity);
            AgentImpl.saveBoolean("configResponseActivity", response.mActivity);
        }
        if (response.mActionActivity != null) {
            config.setActionActivityReportEnabled(response.mActionActivity);
            AgentImpl.saveBoolean("configResponseActionActivity", response.mActionActivity);
        }
        if (response.mTimeout != null) {
            config.setTimeoutMs(response.mTimeout);
        }
        if (response.mMaxSessionCount != null) {
            config.setMaxSessionCount(response.mMaxSessionCount);
        }
        if (response.mMaxEventCount != null) {
            config.setMaxEventCount(response.mMaxEventCount);
        }
        if (response.mCacheSizeLimit != null) {
            config.setCacheSizeLimit(response.mCacheSizeLimit);
        }
        if (response.mLogUploadInterval != null) {
            // The answer gives seconds and UploadHelper.start reads milliseconds; for example, 60
            // becomes 60000.
            config.setLogUploadIntervalMs(response.mLogUploadInterval * 1000);
        }
        if (response.mSampleRate != null) {
            config.setSampleRate(response.mSampleRate);
        }
        if (response.mMerge != null) {
            config.setMergeEnabled(response.mMerge);
        }
        if (response.mSystemLogcat != null) {
            config.setSystemLogcatEnabled(response.mSystemLogcat);
        }
        if (response.mSessionMonitor != null) {
            config.setSessionMonitorEnabled(response.mSessionMonitor);
        }
        if (response.mAppId != null) {
            config.setAppId(response.mAppId);
        }
        if (response.mRateOfLaunch != null) {
            // Read by IxreZa.start on the next launches.
            ActivityHandler.putSharedPreferenceInt(context, "configuration", "rateOfLaunch", response.mRateOfLaunch);
            // startTime records when this rate arrived. rateOfLaunchValidTime is stored as 0 when
            // the answer has none.
            ActivityHandler.putSharedPreferenceLong(context, "configuration", "startTime", System.currentTimeMillis());
            ActivityHandler.putSharedPreferenceInt(context, "configuration", "rateOfLaunchValidTime",
                    response.mRateOfLaunchValidTime != null ? response.mRateOfLaunchValidTime : 0);
            // The rate arrives as a percentage; for example, 25 becomes 0.25F.
            config.launchRate = response.mRateOfLaunch / 100.0F;
        }
        if (response.mCrashKeepTime != null) {
            ActivityHandler.putSharedPreferenceInt(context, "CrashKeepTime", "crashKeepTime", response.mCrashKeepTime);
        }
        // A zero or negative interval keeps the current one.
        if (response.mUploadInterval != null && response.mUploadInterval > 0) {
            uploadIntervalMs = response.mUploadInterval * 1000L;
        }
        if (!TextUtils.isEmpty(response.mTcpingUrl)) {
            config.resolveHosts(response.mTcpingUrl, 2, true);
        }
        if (!TextUtils.isEmpty(response.mUploadUrl)) {
            config.resolveHosts(response.mUploadUrl, 1, true);
            // This url is what isReady checks. An empty mUploadUrl leaves any earlier url in
            // place.
            getAgentContext().networkInfo.uploadUrl = response.mUploadUrl;
        }
        // Assigned even when null, so an answer without a log upload url clears the previous one.
        recorder.url = response.mLogUploadUrl;
        recorder.token = response.mUploadKey;
        // Read by CrashUploader when the crash safe guard stops a later start before any config.
        ActivityHandler.putSharedPreferenceString(context, "configuration", "uploadKey", response.mUploadKey);
        // Both fields are volatile and uploadState is written first. A thread that sees configured
        // true through isUploadEnabled therefore also sees state 0.
        uploadState = 0;
        configState.configured = true;
        logger.info("Config applied, upload url " + response.mUploadUrl + ", interval " + uploadIntervalMs + "ms");
    }

    //==================上传==================//
    public final long getUploadIntervalMs() {
        return uploadIntervalMs;
    }

    public final int getUploadState() {
        return uploadState;
    }

    public final boolean isReady() {
        // Needs the AgentContext to exist and to carry a non-empty upload url, which applyConfig
        // sets from mUploadUrl.
        return agentContext != null && !TextUtils.isEmpty(agentContext.networkInfo.getUploadUrl());
    }

    public final boolean isOnline() {
        return controller.getNetworkModule().isNetworkAvailable();
    }

    public final boolean isUploadEnabled() {
        // Requires a handled config, a state of 0 rather than the -1 of a refused or missing one,
        // and an upload url.
        return configState.configured && uploadState >= 0 && isReady();
    }

    public final boolean canSend() {
        return isUploadEnabled() && isOnline();
    }

    /**
     * Collects what the modules hold and sends every pending record. Type 1 is the exit pass,
     * which also ends the current action activity.
     */
    public final synchronized void collectAndSend(int type) {
        // The flag is cleared in finally, so an exception in collect or sendPending does not leave
        // it set.
        ActionCollector.collecting = true;
        try {
            // Collecting first puts the new record into the same send.
            collect(type == 1);
            sendPending();
        } finally {
            ActionCollector.collecting = false;
        }
    }

    /**
     * Sends what is pending now; what the collector does not accept is saved to exit_upload for
     * the next run.
     */
    public final synchronized void sendActionsNow() {
        ActionCollector.collecting = true;
        try {
            sendPending();
            // Only what stayed unaccepted is written; a full acceptance leaves pending empty, and
            // nothing is written.
            if (!pending.isEmpty()) {
                // A copy of the whole pending list is written as one JSON array followed by a
                // newline.
                CommonUtils.writeFile(controller.getContext(), EXIT_UPLOAD_FILE, GsonHelper.toJson(new ArrayList<>(pending)) + "\n");
                logger.info("Saved " + pending.size() + " upload requests to " + EXIT_UPLOAD_FILE);
                pending.clear();
                // The file now holds the record that carries the stored crashes, so the crash
                // files are deleted and the flag reset.
                if (crashesPending) {
                    controller.getCrashReporter().deleteStoredCrashes();
                    crashesPending = false;
                }
            }
        } finally {
            ActionCollector.collecting = false;
        }
    }

    // RuntimeModule's sender: the crash and ANR paths collect and send at once.
    public final synchronized void flush() {
        // Only collects into pending; sending is left to the caller.
        collect(false);
    }

    public final void send(int type) {
        collectAndSend(type);
    }

    /**
     * IxreZa.upload: collects now and sends on the agent's thread; returns the number of upload
     * requests that go out.
     */
    public final int requestUpload(final int type) {
        Handler handler = controller.getHandler();
        // Without a handler, or with uploads disabled, nothing is collected and 0 is returned.
        if (handler == null || !isUploadEnabled()) {
            return 0;
        }
        flush();
        // Read after flush and before the posted send, so the count includes the record just
        // collected but not any added later.
        int count = pending.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                collectAndSend(type);
            }
        });
        return count;
    }

    public final synchronized void commitActivity() {
        ActivityResult result = ActivityHandler.getInstance().getActivityInfo();
        UploadDataRequestBean.DataBean data = newRecord();
        data.mActivityResult = new ActivityResultBean();
        data.mActivityResult.mActivityName = result.activityName;
        data.mActivityResult.mStartTimeUs = result.startTimeUs;
        data.mActivityResult.mEndTimeUs = result.endTimeUs;
        data.mActivityResult.mLoadTimeUs = result.loadTimeUs;
        // The method timings of the activity (JSON, Bitmap, HTTP requests), when it lagged.
        data.mInteractResult = controller.getInteractCollector().buildInteractResult(data.mActivityResult);
        data.mAppStartTime = takeAppStartTime();
        addPending(data);
    }

    // The start times AppStaticUtils measured since the last activity record, each sent once.
    private static Map<String, Long> takeAppStartTime() {
        AgentConfig config = AgentConfig.getInstance();
        // Returns null when all three times are at most 0, so no empty map is sent. Otherwise all
        // three go out (for example ft 0, ct 850, ht 0) and are reset to 0, so the next activity
        // record does not repeat them.
        if (config.getFirstLaunchMs() <= 0 && config.getColdStartMs() <= 0 && config.getHotStartMs() <= 0) {
            return null;
        }
        Map<String, Long> times = new HashMap<>();
        times.put("ft", config.getFirstLaunchMs());
        times.put("ct", config.getColdStartMs());
        times.put("ht", config.getHotStartMs());
        config.setFirstLaunchMs(0);
        config.setColdStartMs(0);
        config.setHotStartMs(0);
        return times;
    }

    private UploadDataRequestBean.DataBean newRecord() {
        UploadDataRequestBean.DataBean data = new UploadDataRequestBean.DataBean();
        data.mCollectTime = System.currentTimeMillis();
        data.mMonitorTimeUs = AgentConfig.getUptimeMicros();
        // The session id comes from the shared DeviceStateInfo in the network module.
        data.mSessionId = controller.getNetworkModule().deviceStateInfo.getSessionId();
        return data;
    }

    private void addPending(UploadDataRequestBean.DataBean data) {
        // Custom info is attached when a member id is set or user info exists; with user info
        // alone, an empty member id is still sent.
        if (!TextUtils.isEmpty(AppInfo.memberId) || AppInfo.userInfo != null) {
            data.mCustomInfo = new UploadDataRequestBean.CustomInfoBean();
            data.mCustomInfo.mMemberId = AppInfo.memberId;
            data.mCustomInfo.mUserInfo = AppInfo.userInfo;
        }
        UploadDataRequestBean request = new UploadDataRequestBean();
        // Each record becomes its own request, one DataBean per UploadDataRequestBean.
        request.mData.add(data);
        pending.add(request);
    }

    private void collect(boolean quit) {
        EventTracker tracker = controller.getActionTracker();
        UploadDataRequestBean.DataBean data = newRecord();
        data.mSessions.addAll(tracker.drainSessions());
        data.mDefinedLogs.addAll(EventTracker.drainDefinedLogs());
        data.mActionActivityResults.addAll(tracker.drainActivityResults(quit));
        data.mDefinedCrashLogs.addAll(tracker.getSavedCrashLogs());
        data.mNetResults.addAll(controller.getAgentMetrics().collectNetResults());
        data.mWebViewResults.addAll(controller.getWebViewModule().drainPageResults());
        data.mWebViewInfos.addAll(controller.getWebViewModule().drainResourceInfos());
        data.mWebViewErrors.addAll(controller.getWebViewModule().drainErrors());
        data.mXhrData.addAll(controller.getWebViewModule().drainXhrs());
        // Stored crashes are loaded only when none already sit in a pending record, so the same
        // crash files are not queued twice before acceptance.
        if (!crashesPending && crashSwitch.isEnabled()) {
            List<CrashLogBean> crashes = CrashReporter.loadStoredCrashes();
            // A null load adds nothing and leaves crashesPending false.
            if (crashes != null) {
                data.mCrashLogs.addAll(crashes);
                crashesPending = true;
            }
        }
        // A record with nothing collected is dropped rather than queued.
        if (!data.isEmpty()) {
            addPending(data);
        }
    }

    private void sendPending() {
        if (pending.isEmpty() || !isUploadEnabled()) {
            return;
        }
        // A snapshot is sent, so records added during the request stay pending; on acceptance only
        // the snapshot is removed.
        List<UploadDataRequestBean> sending = new ArrayList<>(pending);
        Queue<UploadEntry> queue = new ConcurrentLinkedQueue<>(uploadManager.buildRequests(sending, recorder.getToken()));
        SDKResponseBean response = getRequester().send(queue);
        // A null response, or one without an upload part, counts as code -1, which keeps every
        // record pending.
        int code = response != null && response.mUploadDataResponse != null ? response.mUploadDataResponse.mResponseCode : -1;
        if (code == 19 || code == 80) {
            pending.removeAll(sending);
            if (crashesPending) {
                // The crash files are deleted only after the record carrying them has been
                // accepted.
                controller.getCrashReporter().deleteStoredCrashes();
                crashesPending = false;
            }
            controller.getActionTracker().flush();
        } else {
            logger.warn("Upload not accepted (" + code + "), " + pending.size() + " requests kept");
        }
    }

    //==================部件==================//
    public final AgentContext getAgentContext() {
        // Created on first use from the controller's context and the config singleton;
        // getRequester builds its sender on it.
        if (agentContext == null) {
            agentContext = new AgentContext(controller.getContext(), AgentConfig.getInstance());
        }
        return agentContext;
    }

    public final ApmDataSender getRequester() {
        if (requester == null) {
            requester = new ApmDataSender(getAgentContext());
        }
        return requester;
    }

    public final ConfigState getConfigState() {
        return configState;
    }

    public final UploadStatus getUploadStatus() {
        return uploadStatus;
    }

    public final UploadManager getUploadManager() {
        return uploadManager;
    }

    public final Switch getActivitySwitch() {
        return activitySwitch;
    }

    public final Switch getCrashSwitch() {
        return crashSwitch;
    }

    public final Guard getCrashGuard() {
        return crashGuard;
    }

    /**
     * configured means a config answer was handled, whether accepted or refused; uploadState tells
     * which.
     */
    public static final class ConfigState {
        public volatile boolean configured = false;

        public final boolean isConfigured() {
            return configured;
        }
    }

    /**
     * From the applied config: the crash log file upload url and the upload key.
     */
    public static final class Recorder {
        public volatile String url;
        public volatile String token;

        public final String getUrl() {
            return url;
        }

        public final String getToken() {
            // An unset token reads as "", so buildRequests never receives null.
            return token == null ? "" : token;
        }

        public final void reset() {
            url = null;
            token = null;
        }
    }

    /**
     * An inner class, so these getters reach this SdkComm's recorder and requester.
     */
    public final class UploadStatus {
        public final Recorder getRecorder() {
            return recorder;
        }

        public final ApmDataSender getRequester() {
            return SdkComm.this.getRequester();
        }
    }

    public final class UploadManager {
        public final List<UploadDataRequestBean> getPending() {
            return pending;
        }

        /**
         * Drops every pending record and clears crashesPending without deleting the crash files,
         * so the next collect loads them again.
         */
        public final void clearSavedRecords() {
            pending.clear();
            crashesPending = false;
        }

        public final boolean isUploadEnabled() {
            return SdkComm.this.isUploadEnabled();
        }

        /**
         * One gzipped request per record set, with the header of this device.
         */
        public final Collection<UploadEntry> buildRequests(List<UploadDataRequestBean> records, String token) {
            List<UploadEntry> entries = new ArrayList<>();
            // One header map is shared by every entry of the batch.
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            headers.put("Content-Encoding", "gzip");
            for (UploadDataRequestBean record : records) {
                SDKRequestBean request = getRequester().buildRequest();
                // A record whose request cannot be built is left out of this batch, as is one
                // whose upload data comes back null.
                if (request == null) {
                    continue;
                }
                request.mUploadDataRequest = record;
                byte[] data = getRequester().buildUploadData(request);
                if (data != null) {
                    entries.add(new UploadEntry(token, data, headers, record));
                }
            }
            return entries;
        }
    }

    public static final class Switch {
        public final AtomicBoolean flag;

        public Switch(AtomicBoolean flag) {
            this.flag = flag;
        }

        public final boolean isEnabled() {
            return flag.get();
        }
    }

    public static final class Guard {
        public final AtomicBoolean flag;

        public Guard(AtomicBoolean flag) {
            this.flag = flag;
        }

        public final boolean isGuardEnabled() {
            return flag.get();
        }
    }
}
