package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A thread other than the crashed one, with its stack at the time of the crash.
 */
public class OtherThreadBean {
    @SerializedName("ti")
    public long mThreadId;
    @SerializedName("tn")
    public String mThreadName;
    @SerializedName("td")
    public String mThreadDump;

    public OtherThreadBean() {
    }
}
