/*
 * Persists user-reported crashes in a private SharedPreferences file keyed by crash id and passes
 * each saved crash to CrashLogReporter. reportCrash builds a DefinedCrashLogBean from the error
 * text, device state, optional logcat and activity trail. saveCrash then stores it gzipped and
 * Base64-encoded with its save time. loadStoredCrashes reads entries back as StoredCrash objects,
 * and flushPending deletes the keys queued by enqueue.
 */
package vendor.apm.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.activity.ActivityTracer;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.data.DefinedCrashLogBean;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.crashlog.CrashLogReporter;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 所有未发出的用户定义的崩溃日志
 */

public final class UserCrashStore extends BaseStore {
    /**
     * Crash ids waiting for deletion; enqueue and flushPending both lock on this queue, so no key
     * is added while a flush is walking it.
     */
    public final Queue<String> pendingKeys = new ConcurrentLinkedQueue<String>();
    public Logger logger = Log2.getLogger();

    /**
     * Opened when the store is built, so ApmDataSender's context must be available by then.
     */
    public SharedPreferences prefs = ApmDataSender.getContext().getSharedPreferences("IxreZaUserCrashStore", Context.MODE_PRIVATE);
    /**
     * One editor is reused for every put and remove; its users hold the lock on this while using
     * it.
     */
    public SharedPreferences.Editor editor = prefs.edit();

    public UserCrashStore(byte ignored) {
        this();
    }

    public UserCrashStore() {
    }

    public final void enqueue(String key) {
        synchronized (pendingKeys) {
            pendingKeys.offer(key);
        }
    }

    public final void flushPending() {
        synchronized (pendingKeys) {
            Iterator<String> iter = pendingKeys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                // removeCrash takes the lock on this while the pendingKeys lock is held, so any
                // new code taking both locks must use the same order.
                removeCrash(key);
                iter.remove();
            }
        }
    }

    public final List<StoredCrash> loadStoredCrashes() {
        List<StoredCrash> crashes = new ArrayList<StoredCrash>();
        Map<String, ?> all = prefs.getAll();
        for (String key : all.keySet()){
            Object value = all.get(key);
            // Only String values are parsed; values of other types are skipped without logging.
            if(value != null && value instanceof String){
                try {
                    // 存储格式: base64数据 + 分隔符 + 保存时间
                    String values[] = ((String) value).split(CommonUtils.separator);
                    // A value without the separator makes values[1] throw; the catch logs it and
                    // moves on to the next entry.
                    long timestamp = Long.parseLong(values[1]);
                    byte[] data = Base64.decode(values[0], Base64.DEFAULT);
                    StoredCrash storedCrash = new StoredCrash(this, key, data, timestamp);
                    crashes.add(storedCrash);
                } catch (Exception e) {
                    logger.exception("Exception encountered while deserializing crash", e);
                }
            }
        }
        return crashes;
    }

    public final Queue<String> getPending() {
        return pendingKeys;
    }

    public final void removeCrash(String key) {
        synchronized (this) {
            // 移除数据
            editor.remove(key);
            // commit writes synchronously, so the entry is gone from storage when this returns.
            editor.commit();
            logger.info("remove user crash key : " + key);
        }
    }

    public final boolean reportCrash(String errorName, String exception, String stackTrace) {
        String causedBy = "Caused by: " + exception;
        String errorDump = causedBy + "\r\n" + stackTrace;
        DefinedCrashLogBean crashBean = null;
        // Without an app token or network module no bean is built, and saveCrash(null) returns
        // false, so nothing is stored.
        if ((AgentController.getAppToken() != null) && (AgentController.getGlobalNetworkModule() != null)) {
            crashBean = new DefinedCrashLogBean();
            // Crash time is stored in microseconds: milliseconds times 1000.
            crashBean.mCrashTime = System.currentTimeMillis() * 1000L;
            crashBean.mCausedBy = causedBy;
            crashBean.mErrorName = errorName;
            crashBean.mErrorDump = errorDump;
            crashBean.mCrashId = UUID.randomUUID().toString();
            // 设置当前手机设备信息
            crashBean.mDeviceStateInfo = AgentController.getGlobalNetworkModule()
                    .getDeviceStateInfo();
            if (AgentConfig.getInstance().getSystemLogcatEnabled()) {
                // Logcat is attached only when the config enables it.
                crashBean.mLogcatInfo = CommonUtils.readLogcat(1000);
            }
            crashBean.mLastAppVersion = AgentController.getAppToken();


            crashBean.mCrashTrail = ActivityTracer.getCrashTrail(AgentConfig.getUptimeMicros());
            logger.info("DefinedCrashLogBean " + crashBean.toString());
        }
        // 保存当前这一次的数据
        return saveCrash(crashBean);
    }

    public final boolean saveCrash(DefinedCrashLogBean crash){
        synchronized (this) {
            try {
                if (crash != null) {
                    byte[] gzipped = ActivityHandler.gzipBytes(CommonUtils.toBytes(crash));
                    String encoded = Base64.encodeToString(gzipped, Base64.DEFAULT);
                    // The stored value is Base64 of the gzipped bean, then the separator, then the
                    // save time in ms; loadStoredCrashes splits it back in that order.
                    editor.putString(crash.mCrashId, encoded + CommonUtils.separator + System.currentTimeMillis());
                    editor.commit();
                    logger.info("save user crash key : " + crash.mCrashId);
                    logger.info("Save user crash success.");

                    // The reporter gets only the time and the id; the full bean stays in
                    // preferences under that id.
                    CrashLogBean crashLogBean = new CrashLogBean();
                    crashLogBean.mCrashTime = crash.mCrashTime;
                    crashLogBean.mCrashId = crash.mCrashId;
                    CrashLogReporter.addCrashLog(crashLogBean);
                    CrashLogReporter.sendCrashLogs();
                    CrashLogReporter.setUploadUrl(AgentConfig.getInstance().getLogFileUploadUrl());
                    return true;
                }
            } catch (Exception e) {
                // Any failure while serialising or reporting is logged and yields false; a put
                // that was already committed stays in place.
                logger.exception("WiseAPMSDK-UCS", e);
            }
            return false;
        }
    }
}
