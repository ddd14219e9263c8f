/*
 * Records one traced method call with start and end times, name, thread id and request url under
 * five short names; getMethodInfoValues passes a JSON object and KEYS to BeanRows to get a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One traced method call.
 */
public class MethodInfoBean {
    public static final JSONArray KEYS = BeanRows.keys("st", "et", "n", "ti", "ru");

    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    @SerializedName("n")
    public String mName;
    @SerializedName("ti")
    public int mThreadId;
    @SerializedName("ru")
    public String mRequestUrl;

    public MethodInfoBean() {
    }

    public static JSONArray getMethodInfoValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }

    @Override
    public String toString() {
        // Lists the name first, not in KEYS order.
        return "MethodInfoBean [name=" + mName + ", startTimeUs=" + mStartTimeUs + ", endTimeUs=" + mEndTimeUs
                + ", threadId=" + mThreadId + ", requestUrl=" + mRequestUrl + "]";
    }
}
