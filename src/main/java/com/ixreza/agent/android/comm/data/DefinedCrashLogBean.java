/*
 * Carries a subset of CrashLogBean's fields: no app or SDK version, network state, other threads,
 * thread id or name, log file hash or ANR part, so those keys never appear in its JSON.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A crash the app reports itself (Statistics.setUserException). Same keys as CrashLogBean.
 */
public class DefinedCrashLogBean {
    @SerializedName("st")
    public long mCrashTime; // us
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("en")
    public String mErrorName;
    @SerializedName("ed")
    public String mErrorDump;
    @SerializedName("cg")
    public String mCrashId;
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("sl")
    public String mLogcatInfo;
    @SerializedName("lav")
    public String mLastAppVersion;
    @SerializedName("as")
    public List<String> mCrashTrail;

    public DefinedCrashLogBean() {
    }

    @Override
    public String toString() {
        // Device state, logcat text and last app version are not printed; the trail shows as the
        // list's own text.
        return "DefinedCrashLogBean [crashId=" + mCrashId + ", crashTime=" + mCrashTime + ", causedBy=" + mCausedBy
                + ", errorName=" + mErrorName + ", errorDump=" + mErrorDump + ", crashTrail=" + mCrashTrail + "]";
    }
}
