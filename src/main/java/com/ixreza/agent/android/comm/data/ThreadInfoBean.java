/*
 * Describes one thread that ran traced methods, with start and end times, name, id and type;
 * getThreadInfoValues hands a JSON object and KEYS to BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A thread on which traced methods ran.
 */
public class ThreadInfoBean {
    public static final JSONArray KEYS = BeanRows.keys("st", "et", "n", "i", "t");

    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    @SerializedName("n")
    public String mName;
    /**
     * Held as int, while OtherThreadBean keeps a thread id as long.
     */
    @SerializedName("i")
    public int mId;
    @SerializedName("t")
    public int mType;

    public ThreadInfoBean() {
    }

    public static JSONArray getThreadInfoValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }

    @Override
    public String toString() {
        return "ThreadInfoBean [name=" + mName + ", id=" + mId + ", type=" + mType + ", startTimeUs="
                + mStartTimeUs + ", endTimeUs=" + mEndTimeUs + "]";
    }
}
