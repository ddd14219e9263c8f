package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A log line the app records itself (Statistics.setDefinedLog).
 */
public class DefinedLogBean {
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("di")
    public String mDefineInfo;
    @SerializedName("mi")
    public String mMemberId;

    public DefinedLogBean() {
    }
}
