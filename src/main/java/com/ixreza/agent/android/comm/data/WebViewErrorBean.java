/*
 * Holds one page error, either a script error or a WebView load error, with page id, url, message,
 * position, stack, flag, name, time and error code; getWebViewErrorValues pairs a JSON object with
 * KEYS through BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page error: a script error (the page script's errorData) or a load error of the WebView,
 * upload section "we".
 */
public class WebViewErrorBean {
    public static final JSONArray KEYS = BeanRows.keys("pvid", "url", "msg", "line", "col", "file", "num", "stack",
            "flag", "name", "time", "ec");

    /**
     * The pvid field also appears in WebViewInfoBean and WebviewResultBean under the same name.
     */
    @SerializedName("pvid")
    public String mPvid;
    @SerializedName("url")
    public String mUrl;
    @SerializedName("msg")
    public String mMessage;
    @SerializedName("line")
    public int mLine;
    @SerializedName("col")
    public int mColumn;
    @SerializedName("file")
    public String mFile;
    @SerializedName("num")
    public int mNum;
    @SerializedName("stack")
    public String mStack;
    @SerializedName("flag")
    public int mFlag;
    @SerializedName("name")
    public String mName;
    @SerializedName("time")
    public long mTime;
    @SerializedName("ec")
    public int mErrorCode;

    public WebViewErrorBean() {
    }

    public static JSONArray getWebViewErrorValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
