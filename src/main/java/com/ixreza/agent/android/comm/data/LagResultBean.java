package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A frame count sampled during an activity, with its time (us).
 */
public class LagResultBean {
    @SerializedName("fc")
    public int mFrameCount;
    @SerializedName("st")
    public long mStartTime;

    public LagResultBean() {
    }
}
