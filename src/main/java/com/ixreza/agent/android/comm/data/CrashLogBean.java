package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One crash (Java, ANR or native). The JSON names are the upload keys of CrashReporter.toCrashMap,
 * so a native record stored as that map loads back into this bean.
 */
public class CrashLogBean {
    @SerializedName("st")
    public long mCrashTime; // crash time (us)
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("en")
    public String mErrorName;
    @SerializedName("ed")
    public String mErrorDump;
    @SerializedName("av")
    public String mAppVersion;
    @SerializedName("sv")
    public String mSdkVersion;
    @SerializedName("lav")
    public String mLastAppVersion;
    @SerializedName("am")
    public NetStateInfoBean mAccessMode;
    @SerializedName("as")
    public List<String> mCrashTrail;
    @SerializedName("cg")
    public String mCrashId;
    @SerializedName("sl")
    public String mLogcatInfo;
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("ot")
    public List<OtherThreadBean> mOtherThreadsInfo;
    @SerializedName("lm")
    public String mLogfileMD5; // log file at client MD5
    @SerializedName("ti")
    public long mThreadId;
    @SerializedName("tn")
    public String mThreadName;
    @SerializedName("al")
    public ANRLogBean mAnrLog;

    public CrashLogBean() {
    }

    @Override
    public String toString() {
        return "CrashLogBean [crashId=" + mCrashId + ", crashTime=" + mCrashTime + ", causedBy=" + mCausedBy
                + ", errorName=" + mErrorName + ", errorDump=" + mErrorDump + ", appVersion=" + mAppVersion
                + ", sdkVersion=" + mSdkVersion + ", threadId=" + mThreadId + ", threadName=" + mThreadName
                + ", anrLog=" + mAnrLog + ", crashTrail=" + mCrashTrail + ", logfileMD5=" + mLogfileMD5 + "]";
    }
}
