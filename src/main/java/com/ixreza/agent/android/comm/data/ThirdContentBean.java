/*
 * One third-party call with name, start and end times and url; getThirdContentValues passes a JSON
 * object and KEYS, the four serialized names in field order, to BeanRows to get a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One call into third-party code within a thread record ("ti"[]."tc").
 */
public class ThirdContentBean {
    public static final JSONArray KEYS = BeanRows.keys("n", "st", "et", "u");

    @SerializedName("n")
    public String mName;
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    @SerializedName("u")
    public String mUrl;

    public ThirdContentBean() {
    }

    public static JSONArray getThirdContentValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
