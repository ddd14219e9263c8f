/*
 * Carries the timing of one resource a page loaded: page id, initiator type, name, start, duration
 * and the phase marks from fetch to response end; getWebViewInfoValues hands a JSON object and
 * KEYS to BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The resource timing of one resource a page loaded, upload section "wi".
 */
public class WebViewInfoBean {
    public static final JSONArray KEYS = BeanRows.keys("pvid", "rt", "name", "st", "dr", "fs", "dls", "dle", "cs",
            "ce", "scs", "reqs", "rsps", "rspe");

    @SerializedName("pvid")
    public String mPvid;
    /**
     * Here rt is the initiator type, a string, whereas in NetResultBean rt is the int response
     * time; each class keeps its own names.
     */
    @SerializedName("rt")
    public String mInitiatorType;
    @SerializedName("name")
    public String mName;
    @SerializedName("st")
    public long mStartTime;
    @SerializedName("dr")
    public long mDuration;
    @SerializedName("fs")
    public long mFetchStart;
    @SerializedName("dls")
    public long mDomainLookupStart;
    @SerializedName("dle")
    public long mDomainLookupEnd;
    @SerializedName("cs")
    public long mConnectStart;
    @SerializedName("ce")
    public long mConnectEnd;
    @SerializedName("scs")
    public long mSecureConnectionStart;
    @SerializedName("reqs")
    public long mRequestStart;
    @SerializedName("rsps")
    public long mResponseStart;
    @SerializedName("rspe")
    public long mResponseEnd;

    public WebViewInfoBean() {
    }

    public static JSONArray getWebViewInfoValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
