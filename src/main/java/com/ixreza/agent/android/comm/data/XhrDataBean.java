/*
 * Describes one XMLHttpRequest a page made: id, page url, url, method, status, times, sizes,
 * headers, attach text, error flag and phase marks; getXhrValues passes a JSON object and KEYS,
 * the 20 names in field order, to BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One XMLHttpRequest of a page (the page script's xhrData), upload section "wa".
 */
public class XhrDataBean {
    public static final JSONArray KEYS = BeanRows.keys("i", "p", "u", "m", "st", "s", "req", "res", "e", "fb", "d",
            "cb", "h", "a", "oe", "ds", "de", "cs", "ce", "ssl");

    @SerializedName("i")
    public String mId;
    @SerializedName("p")
    public String mPageUrl;
    @SerializedName("u")
    public String mUrl;
    @SerializedName("m")
    public String mMethod;
    /**
     * In this class st is the status and s the start time, unlike the other beans where st names a
     * start time.
     */
    @SerializedName("st")
    public int mStatus;
    /**
     * Start and total time are double, while the other timings here are long.
     */
    @SerializedName("s")
    public double mStartTime;
    @SerializedName("req")
    public long mRequestSize;
    @SerializedName("res")
    public long mResponseSize;
    @SerializedName("e")
    public double mTotalTime;
    @SerializedName("fb")
    public long mFirstByte;
    @SerializedName("d")
    public long mDuration;
    @SerializedName("cb")
    public long mCallback;
    @SerializedName("h")
    public String mHeaders;
    @SerializedName("a")
    public String mAttach;
    @SerializedName("oe")
    public int mOtherError;
    @SerializedName("ds")
    public long mDnsStart;
    @SerializedName("de")
    public long mDnsEnd;
    @SerializedName("cs")
    public long mConnectStart;
    @SerializedName("ce")
    public long mConnectEnd;
    @SerializedName("ssl")
    public long mSslStart;

    public XhrDataBean() {
    }

    public static JSONArray getXhrValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
