/*
 * Describes one network request (its address, start time, phase timings, sizes and error code)
 * under twelve short names; getNetResultValues hands a JSON object and KEYS to BeanRows for a row.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One network request with its timings (us) and sizes, upload section "nr".
 */
public class NetResultBean {
    public static final JSONArray KEYS = BeanRows.keys("u", "ip", "p", "st", "dt", "ct", "sst", "fp", "rt",
            "us", "ds", "ec");

    @SerializedName("u")
    public String mUrl;
    @SerializedName("ip")
    public String mIp;
    @SerializedName("p")
    public int mPort;
    @SerializedName("st")
    public long mStartTimeUs;
    /**
     * The phase timings are int, so in microseconds each holds at most 2,147,483,647 us, about
     * 35.8 minutes; only the start time is a long.
     */
    @SerializedName("dt")
    public int mDnsTime;
    @SerializedName("ct")
    public int mConnectTime;
    @SerializedName("sst")
    public int mSslTime;
    @SerializedName("fp")
    public int mFirstPacketTime;
    @SerializedName("rt")
    public int mResponseTime;
    @SerializedName("us")
    public int mUploadSize;
    @SerializedName("ds")
    public int mDownloadSize;
    @SerializedName("ec")
    public int mErrorCode;

    public NetResultBean() {
    }

    public static JSONArray getNetResultValues(JSONObject object) {
        return BeanRows.values(KEYS, object);
    }
}
