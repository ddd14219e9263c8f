/*
 * Persists crash logs in a private SharedPreferences file, one entry per record UUID, each value
 * being Base64 text of the gzipped serialized log, a separator and a save time in wall-clock
 * milliseconds. A second file maps a content key to the time that content was last saved, and a
 * repeat within five minutes is not written. loadCrashRecords reverses the encoding and deletes
 * entries older than crashKeepTime seconds, while saveCrash and saveNativeCrash write the bean and
 * map forms. A single lazily created instance is shared through getInstance, and saveCrash,
 * clearAllCrashes and expiry removal lock on it.
 */
package com.ixreza.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.data.ANRLogBean;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.crashlog.CrashLogHandler;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Store the crash to prepare for sending.
 */
public final class CrashStore {
    public static String TAG = "WiseAPMSDK-CS";

    /**
     * Created on the first getInstance call with no locking; the instance initializer below reads
     * ApmDataSender's context at that moment.
     */
    public static CrashStore instance;

    /**
     * Set by saveCrash to the polled log before the duplicate check, so it holds the latest crash
     * even when nothing was written, and null when the record had no log.
     */
    public CrashLogBean lastCrash;

    public String crashPrefsName = "IxreZaCrashStore";

    public String crashedPrefsName = "IxreZaCrashedStore";

    public Logger logger = Log2.getLogger();

    public Context context = null;

    /**
     * Retention in seconds; loadCrashRecords compares it with an entry's age in milliseconds
     * divided by 1000.
     */
    public int crashKeepTime;

    {
        this.context = ApmDataSender.getContext();
        this.crashKeepTime = ActivityHandler.getSharedPreferenceInt(ApmDataSender.getContext(), "CrashKeepTime", "crashKeepTime");
        // Unset (-1) would drop every record on load; the default is 3 days, as for user crashes.
        if (this.crashKeepTime <= 0) {
            // 3 * 24 * 60 * 60 = 259200 seconds.
            this.crashKeepTime = 3 * 24 * 60 * 60;
        }
    }

    public static CrashStore getInstance() {
        if (instance == null) {
            instance = new CrashStore();
        }
        return instance;
    }

    public final CrashLogBean getLastCrash() {
        return this.lastCrash;
    }

    public final void clearLastCrash() {
        lastCrash = null;
    }

    /**
     * Load the crash record from SharedPreference, if the crash is exceed crashKeepTime, the crash will be
     * removed from SharedPreference.
     */
    public final List<CrashRecord> loadCrashRecords() {
        SharedPreferences prefs = this.context.getSharedPreferences(this.crashPrefsName, Context.MODE_PRIVATE);
        List<CrashRecord> records = new ArrayList<>();
        Map<String, ?> crashes = prefs.getAll();
        for (String key : crashes.keySet()) {
            Object value = crashes.get(key);
            // Values that are not strings, nulls included, are skipped and left in the file.
            if (value != null && value instanceof String) {
                try {
                    // parts[0] is the Base64 payload and parts[1] the save time in milliseconds; a
                    // value without the separator throws and is handled by the catch below.
                    String[] parts = ((String) value).split(CommonUtils.separator);
                    long crashTime = Long.parseLong(parts[1]);
                    byte[] data = Base64.decode(parts[0], Base64.DEFAULT); // Obtain Base64 Data
                    long savedTime = Long.parseLong(parts[1]);
                    boolean expired;
                    // Example: with the default 259200 seconds, an entry saved 300000000 ms ago is
                    // 300000 s old and expires, while one saved 1000000 ms ago (1000 s) is kept.
                    if ((System.currentTimeMillis() - savedTime) / 1000 >= (long) this.crashKeepTime) {
                        expired = true;
                    } else {
                        expired = false;
                    }

                    if (expired) {
                        synchronized (this) {
                            // Expired entries are removed one by one with a synchronous commit and
                            // never decoded.
                            SharedPreferences.Editor editor = this.context.getSharedPreferences(this.crashPrefsName, Context.MODE_PRIVATE).edit();
                            editor.remove(key);
                            editor.commit();
                            continue;
                        }
                    }
                    // Reverses saveCrash's encoding: gunzip, then deserialize into a CrashLogBean.
                    byte[] bytes = ActivityHandler.gunzipBytes(data);
                    CrashLogBean crashLogBean = (CrashLogBean) CommonUtils.fromBytes(bytes, CrashLogBean.class);
                    CrashRecord record = new CrashRecord();
                    record.setCrashLog(crashLogBean);
                    // The constructor's fresh time and UUID are overwritten: crashTime takes the
                    // stored millisecond value and the UUID is parsed from the key.
                    record.crashTime = crashTime;
                    record.setUuid(key);
                    records.add(record);
                } catch (Throwable throwable) {
                    this.logger.exception("Exception encountered while deserializing crash", throwable);
                }
            }
        }
        return records;
    }

    public final void clearAllCrashes() {
        synchronized(this) {
            SharedPreferences.Editor editor = this.context.getSharedPreferences(this.crashPrefsName, Context.MODE_PRIVATE).edit();
            // Empties only the crash file; the duplicate-time file keeps its entries, so recently
            // seen crashes stay blocked.
            editor.clear();
            editor.commit();
        }
    }

    public static int hashOf(String string) {
        // Strings that isBlank accepts hash to 0 and add nothing to the duplicate key; other
        // strings use String.hashCode.
        return CommonUtils.isBlank(string) ? 0 : string.hashCode();
    }

    public final boolean saveCrash(CrashRecord record) {
        CrashLogBean crashLogBean;
        synchronized(this) {
            // Polling clears the record's log, so saving the same record a second time returns
            // false.
            crashLogBean = record.pollCrashLog();
            lastCrash = crashLogBean;
            if (crashLogBean != null) {
                String dedupKey = null;
                boolean canSave = false;
                try {
                    boolean hasHash = false;
                    if (crashLogBean != null) {
                        StringBuilder builder = new StringBuilder();
                        int causedByHash = hashOf(crashLogBean.mCausedBy);
                        int errorNameHash = hashOf(crashLogBean.mErrorName);
                        int errorDumpHash = hashOf(crashLogBean.mErrorDump);
                        // Example: caused-by "a" (hash 97), a blank error name (0) and dump "b"
                        // (98) give the key "9798"; only when all three hash to 0 are the six ANR
                        // fields used instead, in the same way.
                        if (causedByHash + errorNameHash + errorDumpHash == 0) {
                            ANRLogBean anrLogBean = crashLogBean.mAnrLog;
                            if (anrLogBean != null) {
                                int causedByAnrHash = hashOf(anrLogBean.mCausedBy);
                                int anrThreadHash = hashOf(anrLogBean.mAnrThread);
                                int anrTraceHash = hashOf(anrLogBean.mAnrTrace);
                                int anrMessageHash = hashOf(anrLogBean.mAnrMessage);
                                int anrTypeHash = hashOf(anrLogBean.mAnrType);
                                int anrPartHash = hashOf(anrLogBean.mAnrPart);
                                if (causedByAnrHash + anrThreadHash + anrTraceHash + anrMessageHash + anrTypeHash + anrPartHash != 0) {
                                    if (causedByAnrHash != 0) {
                                        builder.append(causedByAnrHash);
                                    }
                                    if (anrThreadHash != 0) {
                                        builder.append(anrThreadHash);
                                    }
                                    if (anrTraceHash != 0) {
                                        builder.append(anrTraceHash);
                                    }
                                    if (anrMessageHash != 0) {
                                        builder.append(anrMessageHash);
                                    }
                                    if (anrTypeHash != 0) {
                                        builder.append(anrTypeHash);
                                    }
                                    if (anrPartHash != 0) {
                                        builder.append(anrPartHash);
                                    }
                                    hasHash = true;
                                }
                            }
                        } else {
                            if (causedByHash != 0) {
                                builder.append(causedByHash);
                            }
                            if (errorNameHash != 0) {
                                builder.append(errorNameHash);
                            }
                            if (errorDumpHash != 0) {
                                builder.append(errorDumpHash);
                            }
                            hasHash = true;
                        }
                        // With no usable hash the key stays null, canSave stays false and nothing
                        // is written.
                        if (hasHash){
                            dedupKey = builder.toString();
                        }
                    }

                    // The same crash is saved at most once in 5 minutes
                    if (dedupKey != null) {
                        // Keys in this file are the content keys built above, each mapped to the
                        // uptime at which that content was last let through.
                        SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.crashedPrefsName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        long lastSavedTime = sharedPreferences.getLong(dedupKey, 0L);
                        long now = SystemClock.uptimeMillis();
                        // Times are uptime milliseconds, and 300000 ms is the five-minute window;
                        // a time above the uptime was kept before a reboot. The timestamp is
                        // committed before the crash is written, so a failed write below still
                        // blocks the same crash for the window.
                        if (now - lastSavedTime >= 300000L || now < lastSavedTime) {
                            editor.putLong(dedupKey, now);
                            editor.commit();
                            canSave = true;
                        } else {
                            if (AgentConfig.getInstance().debugEnabled.get()) {
                                this.logger.warn("no need save the crash because it has the same crash in 5 minutes");
                            }
                            canSave = false;
                        }
                    }

                    if (canSave) {
                        // CrashLogHandler is given the log before it is encoded and written.
                        CrashLogHandler.handle(crashLogBean);
                        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.crashPrefsName, Context.MODE_PRIVATE).edit();
                        // Same encoding that loadCrashRecords reverses: serialize, gzip, then
                        // Base64.
                        byte[] gzipedBytes = ActivityHandler.gzipBytes(CommonUtils.toBytes(crashLogBean));
                        String encoded = Base64.encodeToString(gzipedBytes, Base64.DEFAULT);
                        // The time field is wall-clock milliseconds, as loadCrashRecords ages it;
                        // record.crashTime is in microseconds.
                        editor.putString(record.getUuid().toString(), encoded + CommonUtils.separator + record.crashTime / 1000);
                        editor.commit();
                        if (AgentConfig.getInstance().debugEnabled.get()) {
                            this.logger.info("save crash key : " + record.getUuid().toString());
                            this.logger.info("Save crash success.");
                        }

                        return true;
                    }
                  if (AgentConfig.getInstance().debugEnabled.get()) {
                        this.logger.warn("no need save crash in crashstore!");
                    }
                    // Reached for a duplicate within the window or for a log that produced no key.
                    return false;

                } catch (Exception exception) {
                    // Any exception while hashing, encoding or writing is logged and reported as
                    // not saved.
                    this.logger.exception("save crash exception", exception);
                    return false;
                }
            }
        }

        return false;
    }


    /**
     * Saves a crash in the map form made by toCrashMap; the duplicate key joins the hashes of the
     * "ed", "en" and "av" values, so missing or non-string entries throw and the method returns
     * false.
     */
    public final boolean saveNativeCrash(Map<String, Object> crashLogBean) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(crashedPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String hashString = new StringBuffer().append(((String)crashLogBean.get("ed")).hashCode())
                    .append(((String)crashLogBean.get("en")).hashCode())
                    .append(crashLogBean.get("av").hashCode()).toString();
            long lastSavedTime = sharedPreferences.getLong(hashString, 0L);
            boolean canSave;
            // Unlike saveCrash, this window uses wall-clock milliseconds and a strict comparison:
            // a crash 300000 ms after the last save is still filtered, one at 300001 ms is saved.
            if (System.currentTimeMillis() - lastSavedTime > 300000L) {
                editor.putLong(hashString, System.currentTimeMillis());
                editor.commit();
                canSave = true;
            } else {
                if (AgentConfig.getInstance().debugEnabled.get()) {
                    logger.info("filter native crash");
                }
                canSave = false;
            }
            if (!canSave) {
                return false;
            }
            // The editor is switched from the duplicate-time file to the crash file.
            editor = this.context.getSharedPreferences(this.crashPrefsName, Context.MODE_PRIVATE).edit();
            String encodeString = Base64.encodeToString(ActivityHandler.gzipBytes(CommonUtils.toBytes(crashLogBean)), Base64.DEFAULT);
            // The crash id under "cg" becomes the entry key, and the time suffix is the current
            // wall-clock milliseconds that loadCrashRecords ages.
            String crashId = (String) crashLogBean.get("cg");
            editor.putString(crashId, encodeString + CommonUtils.separator + System.currentTimeMillis());
            editor.commit();
            if (AgentConfig.getInstance().debugEnabled.get()) {
                this.logger.info("save crash key : " + (String) crashLogBean.get("cg"));
                this.logger.info("Save crash success.");
            }

            return canSave;
        } catch (Exception exception) {
            this.logger.exception(TAG, exception);
            return false;
        }
    }
}
