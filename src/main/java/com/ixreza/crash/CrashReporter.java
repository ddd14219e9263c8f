/*
 * Turns Java exceptions, ANRs and native crashes into CrashLogBean reports and decides whether to
 * store, upload or drop them. The constructor registers this object as reporter with the native
 * crash manager, a new ANR monitor and a new exception watcher. buildCrashLog fills the fields
 * shared by every kind from a CrashRecord, and buildAnrLog, buildJavaCrashLog and
 * buildNativeCrashLog add the fields of their kind. setThreadId and setThreadName must be called
 * before building, because the thread dump and the Java log read them. handleCrash then persists a
 * record through CrashStore and, when allowed, runs the upload under a time limit before asking
 * the agent to stop.
 */
package com.ixreza.crash;

import android.os.SystemClock;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.activity.ActivityTracer;
import com.ixreza.agent.android.comm.data.ANRLogBean;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.data.OtherThreadBean;
import com.ixreza.agent.android.crash.so.NativeCrashInfo;
import com.ixreza.agent.android.crash.so.NativeCrashManager;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.TimedResultTask;
import com.ixreza.anr.AnrMonitor;
import com.ixreza.anr.AnrReport;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import com.ixreza.exception.ExceptionWatcher;
import com.ixreza.exception.JavaCrashInfo;
import com.ixreza.log.Log2;
import app.report.ReportTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Report the crash stored.
 */
public final class CrashReporter extends MonitorBase {

    /**
     * Polls each loaded record's log, which clears it from the record; returns null, not an empty
     * list, when the store holds no records.
     */
    public static List<CrashLogBean> loadStoredCrashes() {
        List<CrashRecord> records = CrashStore.getInstance().loadCrashRecords();
        if (records.size() > 0) {
            List<CrashLogBean> crashes = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                crashes.add(records.get(i).pollCrashLog());
            }
            return crashes;
        }
        return null;
    }

	public NativeCrashManager nativeCrashMonitor;

    public AnrMonitor anrWatcher;

    public ExceptionWatcher exceptionWatcher;

    /**
     * Id of the crashing thread, left out of the thread dump; it is -1 until setThreadId, which
     * matches no thread since Java thread ids are positive, so nothing is skipped.
     */
    public long threadId;

    public String threadName;

    public CrashReporter(AgentController controller) {
        super(controller);
        this.threadId = -1L;
        this.threadName = "";
        this.nativeCrashMonitor = NativeCrashManager.getInstance();
        this.nativeCrashMonitor.setReporter(this);
        this.anrWatcher = new AnrMonitor();
        this.anrWatcher.setReporter(this);
        this.exceptionWatcher = new ExceptionWatcher();
        this.exceptionWatcher.setReporter(this);
    }

    /**
     * Starts only the exception and ANR watchers, and stopCrashMonitoring stops them in reverse
     * order; the native monitor is stopped separately by stopNativeMonitor.
     */
    public final boolean startCrashMonitoring() {
        logger.info("Crash started...");
        this.exceptionWatcher.start();
        this.anrWatcher.start();
        return true;
    }

    public final boolean stopCrashMonitoring() {
        logger.info("Crash stopped...");
        this.anrWatcher.stop();
        this.exceptionWatcher.stop();
        return true;
    }

    public final void stopExceptionWatcher() {
        exceptionWatcher.stop();
    }

    public final void stopAnrWatcher() {
        anrWatcher.stop();
    }

    public final void startExceptionWatcher() {
        exceptionWatcher.start();
    }

    public final void stopNativeMonitor() {
        nativeCrashMonitor.stop();
    }

    public final void startAnrWatcher() {
        anrWatcher.start();
    }

    public final void deleteStoredCrashes() {
        logger.warn("#del crash");
        CrashStore.getInstance().clearAllCrashes();
    }

    /**
     * Fills the fields common to all crash kinds; it needs an attached agent because it reads the
     * network module.
     */
    private CrashLogBean buildCrashLog(CrashRecord record) {
        CrashLogBean crashLogBean = new CrashLogBean();
        crashLogBean.mCrashTime = record.crashTime;
        // A fresh random id for the report, independent of the record's UUID that keys the stored
        // entry.
        crashLogBean.mCrashId = UUID.randomUUID().toString();
        crashLogBean.mAppVersion = AgentController.getAppVersion();
        crashLogBean.mSdkVersion = "3.9.0";
        crashLogBean.mLastAppVersion = AgentController.getAppToken();
        crashLogBean.mAccessMode = this.agent.getNetworkModule().getAccessMode();
        crashLogBean.mDeviceStateInfo = this.agent.getNetworkModule().getDeviceStateInfo();
        // Uses the record's uptime mark in microseconds, taken when the record was created.
        crashLogBean.mCrashTrail = ActivityTracer.getCrashTrail(record.crashTrail);
        if (AgentConfig.getInstance().getSystemLogcatEnabled()) {
            crashLogBean.mLogcatInfo = CommonUtils.readLogcat(1000);
        }

        if (AgentConfig.getInstance().getSessionMonitorEnabled()) {
            List<OtherThreadBean> threads = new ArrayList<>();
            StringBuilder dump = new StringBuilder();
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                OtherThreadBean threadBean = new OtherThreadBean();
                Thread thread = entry.getKey();
                // Skip the thread that crashed
                if (this.threadId != thread.getId()) {
                    StackTraceElement[] stackTrace = entry.getValue();
                    // One builder is reused across threads, so it is emptied for each one.
                    dump.setLength(0);
                    if (stackTrace.length == 0) {
                        // A thread with no frames gets a single placeholder line instead of an
                        // empty dump.
                        dump.append("at dalvik.system.NativeStart.run(Native Method)");
                    } else {
                        for (StackTraceElement element : stackTrace) {
                            // Each frame becomes one line, such as "at Foo.run(Foo.java:10)"
                            // followed by a CRLF.
                            dump.append("at " + element.toString() + "\r\n");
                        }
                    }

                    threadBean.mThreadId = thread.getId();
                    threadBean.mThreadName = thread.getName();
                    threadBean.mThreadDump = dump.toString();
                    threads.add(threadBean);
                }
            }
            crashLogBean.mOtherThreadsInfo = threads;
        }

        return crashLogBean;
    }

    public final CrashLogBean buildAnrLog(AnrReport report) {
        // AnrReport is passed as a CrashRecord, so the common fields come first and the ANR fields
        // are attached as a nested ANRLogBean.
        CrashLogBean crashLogBean = this.buildCrashLog(report);
        ANRLogBean anrLogBean = new ANRLogBean();
        anrLogBean.mAnrMessage = report.anrMessage;
        anrLogBean.mAnrThread = report.anrThreadInfo;
        anrLogBean.mAnrType = report.shortMessage;
        anrLogBean.mCausedBy = report.tag;
        anrLogBean.mAnrPart = report.anrPart;
        anrLogBean.mAnrTrace = report.anrTraceInfo;
        crashLogBean.mAnrLog = anrLogBean;
        return crashLogBean;
    }

    public final CrashLogBean buildJavaCrashLog(JavaCrashInfo crashInfo) {
        // Without an agent the network module cannot be read, so the error is logged and null is
        // returned before buildCrashLog runs.
        if (this.agent == null) {
            Log2.getLogger().error("Error record crash");
            return null;
        } else {
            CrashLogBean crashLogBean = this.buildCrashLog(crashInfo);
            crashLogBean.mCausedBy = crashInfo.causedBy;
            crashLogBean.mErrorName = crashInfo.errorName;
            crashLogBean.mErrorDump = crashInfo.errorDump;
            // Thread identity comes from setThreadId and setThreadName, which must run before this
            // call; otherwise -1 and an empty name are sent.
            crashLogBean.mThreadId = this.threadId;
            crashLogBean.mThreadName = this.threadName;
            return crashLogBean;
        }
    }

    public final CrashLogBean buildNativeCrashLog(NativeCrashInfo crashInfo) {
        // NativeCrashInfo is a CrashRecord; its tag, type and content map to the caused-by,
        // error-name and dump fields, and content must not be null since it is searched below.
        CrashLogBean crashLogBean = this.buildCrashLog(crashInfo);
        crashLogBean.mCausedBy = crashInfo.tag;
        crashLogBean.mErrorName = crashInfo.type;
        crashLogBean.mErrorDump = crashInfo.content;
        // A dump carrying one of these markers turns on the crash safe guard
        boolean safeGuardHit = crashInfo.content.contains("317844B0CDB0A832")
                || crashInfo.content.contains("317844B0CDB0A833");

        // The safe-guard flag and the current app version are stored through ActivityHandler only
        // when a marker matched and the configuration allows the safe guard.
        if (safeGuardHit && AgentConfig.getInstance().getSafeGuardEnabled()) {
            ActivityHandler.putSharedPreferenceBoolean(ApmDataSender.getContext(), "CrashSafeGuard", "safeGuard", true);
            ActivityHandler.putSharedPreferenceString(ApmDataSender.getContext(), "AppVersion", "version", AgentController.getAppVersion());
        }

        return crashLogBean;
    }

    /**
     * Flattens a log into short keys for sending or for saveNativeCrash, which hashes "ed", "en"
     * and "av" and stores under "cg"; the ANR part and the crashing thread's id and name are not
     * included.
     */
    public static Map<String, Object> toCrashMap(CrashLogBean crashLogBean) {
        Map<String, Object> mapCrash = new HashMap<>();
        mapCrash.put("st", crashLogBean.mCrashTime); // Crash Time
        mapCrash.put("cb", crashLogBean.mCausedBy); // caused by information
        mapCrash.put("en", crashLogBean.mErrorName); // error name
        mapCrash.put("ed", crashLogBean.mErrorDump); // error information
        mapCrash.put("av", crashLogBean.mAppVersion); // application version
        mapCrash.put("sv", crashLogBean.mSdkVersion); // sdk version
        mapCrash.put("lav", crashLogBean.mLastAppVersion); // last application version
        mapCrash.put("am", crashLogBean.mAccessMode); // access mode
        mapCrash.put("as", crashLogBean.mCrashTrail); // crash trail for activity
        mapCrash.put("cg", crashLogBean.mCrashId); // crash uuid
        mapCrash.put("sl", crashLogBean.mLogcatInfo); // system logcatInfo
        mapCrash.put("ds", crashLogBean.mDeviceStateInfo); // device state
        mapCrash.put("ot", crashLogBean.mOtherThreadsInfo); // other threads information
        mapCrash.put("lm", crashLogBean.mLogfileMD5); // log file at client MD5
        return mapCrash;
    }

    /**
     * Checks in order that an agent exists, data collection is on, the crash switch is on and
     * crash reporting is configured; only the fully enabled path can upload.
     */
    public final void handleCrash(CrashRecord record) {
        if (this.agent == null) {
            this.logger.warn("Agent impl null!!!!!!!!!");
        } else if (!AgentConfig.getInstance().getDataCollectEnabled()) {
            // without ixreza initialization
            logger.warn("Crash occurred too early to WiseAPMSDK had not launched completely.");
            // Before collection is enabled the crash is only saved for a later run, and the agent
            // is not asked to stop.
            if (CrashStore.getInstance().saveCrash(record)) {
                logger.warn("Saved successed! KYAgent exit!");
            } else {
                logger.warn("None crash saved! KYAgent exit!");
            }
        } else if (!this.agent.getSdkComm().getCrashSwitch().isEnabled()) {
            logger.info("Discard crash! KYAgent exit!");
            this.agent.requestStop();
        } else {
            try {
                if (!AgentConfig.getInstance().getCrashReportEnabled()) {
                    this.logger.warn("A crash has been detected but no need to report crash from configuration! Just for printing ...");
                    // This return skips requestStop, unlike the other exits.
                    return;
                }

                // saveCrash returns false for a duplicate within five minutes or a record with no
                // log, which also blocks the upload below.
                boolean saved = CrashStore.getInstance().saveCrash(record);
                if (saved && this.agent.getSdkComm().isUploadEnabled() && this.agent.getNetworkModule().isNetworkAvailable()) {
                    long startTime = SystemClock.uptimeMillis();
                    this.logger.warn("Save successed! reporting ...");
                    // runWithTimeout bounds the report with a limit of 2000, and stop is requested
                    // after it returns.
                    TimedResultTask task = new TimedResultTask(2000, new ReportTask(this));
                    task.runWithTimeout();
                    this.agent.requestStop();
                    this.logger.info("crash collection took " + (SystemClock.uptimeMillis() - startTime) + "ms");
                    return;
                }

                this.logger.warn("No need upload or no network access but need save.");
                if (saved) {
                    this.logger.warn("Save successed! KYAgent exit!");
                } else {
                    this.logger.warn("None crash saved! KYAgent exit!");
                }

                this.agent.requestStop();
            } catch (Throwable throwable) {
                this.logger.exception("Error encountered while preparing crash for IxreZa! IxreZaAgent exit!", throwable);
                this.agent.requestStop();
                return;
            }

        }
    }

    public final void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public final void setThreadName(String threadName) {
        this.threadName = threadName;
    }
}
