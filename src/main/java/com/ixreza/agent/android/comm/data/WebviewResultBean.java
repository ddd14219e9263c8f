/*
 * Holds one page's navigation timing: url, page id, the marks from navigation start through fetch,
 * lookup, connect, request and response to DOM loading, content loaded, complete, load, unload and
 * redirect, plus a flag. Each mark is kept as a long exactly as received; nothing is computed
 * here. getWebViewResultValues passes a JSON object and KEYS to BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The navigation timing of one page (the page script's pageData), upload section "wr".
 */
public class WebviewResultBean {
    /**
     * The 24 names follow the field declarations one for one, url first and flag last.
     */
    public static final JSONArray KEYS = BeanRows.keys("url", "pvid", "ns", "fs", "dls", "dle", "cs", "ce", "scs",
            "reqs", "rsps", "rspe", "dl", "di", "dcles", "dclee", "dc", "les", "lee", "ues", "uee", "rds", "rde",
            "flag");

    @SerializedName("url")
    public String mUrl;
    /**
     * The pvid links this page record to the wi and we records that carry the same field.
     */
    @SerializedName("pvid")
    public String mPvid;
    @SerializedName("ns")
    public long mNavigationStart;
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
    @SerializedName("dl")
    public long mDomLoading;
    @SerializedName("di")
    public long mDomInteractive;
    @SerializedName("dcles")
    public long mDomContentLoadedEventStart;
    @SerializedName("dclee")
    public long mDomContentLoadedEventEnd;
    @SerializedName("dc")
    public long mDomComplete;
    @SerializedName("les")
    public long mLoadEventStart;
    @SerializedName("lee")
    public long mLoadEventEnd;
    @SerializedName("ues")
    public long mUnloadEventStart;
    @SerializedName("uee")
    public long mUnloadEventEnd;
    @SerializedName("rds")
    public long mRedirectStart;
    @SerializedName("rde")
    public long mRedirectEnd;
    @SerializedName("flag")
    public int mFlag;

    public WebviewResultBean() {
    }

    public static JSONArray getWebViewResultValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
