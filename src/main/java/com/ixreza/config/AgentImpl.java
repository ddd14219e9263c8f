/*
 * Owns the agent's background handler thread and a set of persistence helpers backed by
 * AgentConfig's SharedPreferences. startHandler starts the looper thread once and wraps its looper
 * in an UploadHandler, so messages posted through getHandler run on that thread. stop quits the
 * looper, after which getHandler returns null. The static helpers write through AgentConfig's
 * editor with commit and read with defaults, doing nothing when the editor or preferences are
 * null. String arrays are kept as a string set on API 11 and up, and as one '#'-joined string
 * below that.
 */
package com.ixreza.config;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import upload.UploadHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AgentImpl {

    /**
     * Created once by startHandler and never cleared; after the thread ends, getHandler hides it
     * and nothing rebuilds it.
     */
    public Handler handler;
    /**
     * Created in the constructor but started only in startHandler; whether it is alive decides
     * whether getHandler exposes the handler.
     */
    public LooperThread handlerThread;
    public AgentController agent;
    /**
     * Read and written through the static getTimestamp and setTimestamp accessors; setTimestamp
     * returns the value it stored.
     */
    public long timestamp = 0;
    public boolean enabled = true;
    public Logger logger = Log2.getLogger();

    public static boolean isEnabled(AgentImpl agentImpl) {
        return agentImpl.enabled;
    }

    public AgentImpl() {
        handlerThread = new LooperThread("WiseAPMSDK-AgentImplHandler");
    }

    public AgentImpl(byte unused) {
        this();
    }

    /**
     * Because of the handler null check, repeat calls only update the agent reference. A Throwable
     * from start is printed, and handler creation still goes ahead.
     */
    public void startHandler(AgentController agent) {
        this.agent = agent;
        if (handler == null) {
            try {
                handlerThread.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // handler中的处理方法将在handlerThread线程执行
            handler = new UploadHandler(this, handlerThread.getLooper());
        }
    }

    /**
     * Only quits the looper; the handler field is kept, and getHandler hides it once the thread
     * has ended.
     */
    public void stop() {
        if (handlerThread != null) {
            handlerThread.quitLooper();
        }
    }

    public Handler getHandler() {
        if (handlerThread != null && handlerThread.isAlive()) {
            return handler;
        }
        return null;
    }

    public LooperThread getHandlerThread() {
        return handlerThread;
    }

    public static AgentController getAgent(AgentImpl agentImpl) {
        return agentImpl.agent;
    }

    public static Logger getLogger(AgentImpl agentImpl) {
        return agentImpl.logger;
    }

    public static long getTimestamp(AgentImpl agentImpl) {
        return agentImpl.timestamp;
    }

    public static long setTimestamp(AgentImpl agentImpl, long timestamp) {
        agentImpl.timestamp = timestamp;
        return timestamp;
    }

    public static boolean setEnabled(AgentImpl agentImpl, boolean enabled) {
        agentImpl.enabled = false;
        return false;
    }

    /**
     * Writes synchronously with commit and is skipped when AgentConfig has no editor.
     */
    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = AgentConfig.getSharedPreferencesEditor(AgentConfig.getInstance());
        if (editor != null) {
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Returns defaultValue both when the key is missing and when no preferences are available.
     */
    public static boolean loadBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        SharedPreferences preferences = AgentConfig.getSharedPreferences(AgentConfig.getInstance());
        if (preferences != null) {
            result = preferences.getBoolean(key, defaultValue);
        }
        return result;
    }

    public static void saveStringArray(String key, String[] values) {
        if (Build.VERSION.SDK_INT >= 11) {
            /* =====================
            此处逻辑只是将要存储的内容进行整合修改，然后进行【整体替换】操作
             */
            // 此处调用修改存储内容，使用默认false即为替换操作
            writeStringSet(key, values, false);
            return;
        }
        // 此处调用修改存储内容，使用默认false即为替换操作
        writeStringArrayLegacy(key, values, false);
    }

    /**
     * With append, the stored set and the new values are joined in a HashSet, so duplicates
     * collapse and order is not kept; for example, stored {a, b} plus {b, c} gives {a, b, c}.
     * Missing preferences count as an empty stored set, and a key with no set yet falls through to
     * the plain replace below.
     */
    public static void writeStringSet(String key, String[] values, boolean append) {
        String[] storedValues = null;
        SharedPreferences.Editor editor = AgentConfig.getSharedPreferencesEditor(AgentConfig.getInstance());
        if (editor != null) {
            if (append) {
                // 相当于执行一次读取到指定属性上的操作，用于后续的属性保存覆盖操作
                SharedPreferences preferences = AgentConfig.getSharedPreferences(AgentConfig.getInstance());
                if (preferences != null) {
                    // 获取数据文件当前保存的内容
                    Set<String> stringSet = preferences.getStringSet(key, null);
                    if (stringSet != null) {
                        String[] readValues = new String[stringSet.size()];
                        Iterator<String> iterator = stringSet.iterator();
                        for (int i = 0; i < stringSet.size(); i++) {
                            String value = iterator.next();
                            // 逐条读取，然后设置为String数组
                            if (value != null) {
                                readValues[i] = value;
                            }
                        }
                        // 将数据文件当中的数据转储到String数组变量当中
                        storedValues = readValues;
                    }
                } else {
                    storedValues = new String[0];
                }
                if (storedValues != null) {
                    // 此处进行【覆盖添加】的执行，将原先的数据与新的数据进行合并
                    Set<String> hashSet = new HashSet<>();
                    int length = storedValues.length;
                    for (int i = 0; i < length; i++) {
                        hashSet.add(storedValues[i]);
                    }
                    int valuesLength = values.length;
                    for (int i = 0; i < valuesLength; i++) {
                        hashSet.add(values[i]);
                    }
                    editor.putStringSet(key, hashSet);
                    editor.commit();
                    return;
                }
            }
            // On the replace path, the new values alone become the stored set.
            Set<String> newSet = new HashSet<>();
            int length = values.length;
            for (int i = 0; i < length; i++) {
                newSet.add(values[i]);
            }
            // 进行数据配置文件的保存
            editor.putStringSet(key, newSet);
            editor.commit();
        }
    }

    /**
     * Joins the values with "#", so {"a","b"} becomes "a#b"; with append they follow the stored
     * string. If the joined result is an empty string, nothing is written and the old value stays.
     */
    public static void writeStringArrayLegacy(String key, String[] values, boolean append) {
        String stored;
        SharedPreferences preferences = AgentConfig.getSharedPreferences(AgentConfig.getInstance());
        String emptyValue = "";
        if (preferences != null) {
            stored = preferences.getString(key, emptyValue);
        } else {
            stored = emptyValue;
        }
        String[] storedValues = new String[1];
        if (stored.contains("#")) {
            stored.split("#");
        } else {
            storedValues[0] = stored;
        }
        // With append, the join continues from the stored string. An empty joined string is
        // replaced by the next value instead of gaining a '#', so stored "" plus {x, y} gives
        // "x#y".
        String joined = append ? stored : emptyValue;
        for (String value : values) {
            if (append) {
                if (!emptyValue.equals(joined)) {
                    joined = joined + "#" + value;
                    continue;
                }
            } else if (!emptyValue.equals(joined)) {
                joined = joined + "#" + value;
                continue;
            }
            joined = value;
        }
        if (!emptyValue.equals(joined)) {
            SharedPreferences.Editor editor = AgentConfig.getSharedPreferencesEditor(AgentConfig.getInstance());
            if (editor != null) {
                editor.putString(key, joined);
                editor.commit();
            }
        }
    }

    public static void saveLong(String key, long value) {
        SharedPreferences.Editor editor = AgentConfig.getSharedPreferencesEditor(AgentConfig.getInstance());
        if (editor != null) {
            editor.putLong(key, value);
            editor.commit();
        }
    }

    /**
     * Returns 0 for a missing key or when no preferences are available, so these cases cannot be
     * told apart from a stored 0.
     */
    public static long loadLong(String key) {
        long value = 0;
        SharedPreferences preferences = AgentConfig.getSharedPreferences(AgentConfig.getInstance());
        if (preferences != null) {
            value = preferences.getLong(key, 0);
        }
        return value;
    }

    /**
     * Always merges: into the string set on API 11 and up, or onto the '#'-joined string below
     * that; the append argument is not consulted.
     */
    public static void appendStringArray(String key, String[] values, boolean append) {
        if (Build.VERSION.SDK_INT >= 11) {
            writeStringSet(key, values, true);
        } else {
            writeStringArrayLegacy(key, values, true);
        }
    }
}
