package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * One activity span of the user's path through the app.
 */
public class ActionActivityBean {
    @SerializedName("ai")
    public String mActivityId;
    @SerializedName("an")
    public String mActivityName;
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;

    public ActionActivityBean() {
    }
}
