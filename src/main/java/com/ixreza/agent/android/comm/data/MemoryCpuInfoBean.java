/*
 * One app memory and cpu sample, serialized as st, ac and amm; getMemoryCpuInfoValues passes a
 * JSON object with KEYS, built from those three names in field order, to BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One memory and cpu sample of the app.
 */
public class MemoryCpuInfoBean {
    public static final JSONArray KEYS = BeanRows.keys("st", "ac", "amm");

    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("ac")
    public float mAppCpu;
    @SerializedName("amm")
    public float mAppMemory;

    public MemoryCpuInfoBean() {
    }

    public static JSONArray getMemoryCpuInfoValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
