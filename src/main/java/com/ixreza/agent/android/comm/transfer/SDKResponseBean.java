/*
 * Models the collector's reply as Gson reads it: a config part under cr and an upload part under
 * udr, each left null when its key is absent. UploadSender takes the upload code only when both
 * the reply and its udr part are non-null.
 */
package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.util.GsonHelper;

/**
 * The collector's answer: a config response to a config request, an upload response to an
 * upload. Response codes 19 and 80 mean accepted.
 */
public class SDKResponseBean {
    @SerializedName("cr")
    public ConfigResponseBean mConfigResponse;
    @SerializedName("udr")
    public UploadDataResponseBean mUploadDataResponse;

    public SDKResponseBean() {
    }

    @Override
    public String toString() {
        return GsonHelper.toJson(this);
    }

    public static class UploadDataResponseBean {
        /**
         * A primitive int, so a udr object without rc reads as 0, which is not one of the accepted
         * codes.
         */
        @SerializedName("rc")
        public int mResponseCode;
    }

    /**
     * Intervals are in seconds, the launch rate valid time and the config reduction window in
     * minutes, the crash keep time in seconds. A field that is absent keeps the agent's value.
     */
    public static class ConfigResponseBean {
        /**
         * Unlike the settings below, the config code is a primitive int and reads 0 when absent.
         */
        @SerializedName("rc")
        public int mResponseCode;
        @SerializedName("uu")
        public String mUploadUrl;
        @SerializedName("lu")
        public String mLogUploadUrl;
        @SerializedName("tu")
        public String mTcpingUrl;
        @SerializedName("k")
        public String mUploadKey;
        @SerializedName("ai")
        public String mAppId;
        /**
         * The settings use boxed types so that a key missing from the reply stays null instead of
         * turning into 0 or false, which lets the agent keep its own value.
         */
        @SerializedName("ui")
        public Integer mUploadInterval;
        @SerializedName("to")
        public Integer mTimeout;
        @SerializedName("ms")
        public Integer mMaxSessionCount;
        @SerializedName("me")
        public Integer mMaxEventCount;
        @SerializedName("cs")
        public Integer mCacheSizeLimit;
        @SerializedName("li")
        public Integer mLogUploadInterval;
        /**
         * The sample rate alone is a Float; the other numeric settings are Integer.
         */
        @SerializedName("sr")
        public Float mSampleRate;
        @SerializedName("mg")
        public Boolean mMerge;
        @SerializedName("sl")
        public Boolean mSystemLogcat;
        @SerializedName("sm")
        public Boolean mSessionMonitor;
        @SerializedName("crs")
        public Boolean mCrash;
        @SerializedName("ins")
        public Boolean mInteract;
        @SerializedName("wvs")
        public Boolean mWebView;
        @SerializedName("ans")
        public Boolean mAnr;
        @SerializedName("lgs")
        public Boolean mLag;
        @SerializedName("nes")
        public Boolean mNet;
        @SerializedName("ses")
        public Boolean mSession;
        @SerializedName("acs")
        public Boolean mActivity;
        @SerializedName("aas")
        public Boolean mActionActivity;
        @SerializedName("rl")
        public Integer mRateOfLaunch;
        @SerializedName("rlt")
        public Integer mRateOfLaunchValidTime;
        @SerializedName("ckt")
        public Integer mCrashKeepTime;
        @SerializedName("crt")
        public Integer mConfigReductionTime;
    }
}
