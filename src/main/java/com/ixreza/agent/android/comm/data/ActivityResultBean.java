/*
 * Plain Gson bean: each field uses its two-letter key, and lt is stored as given, not worked out
 * from st and et.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * One activity load (app.activity.ActivityResult) in upload form.
 */
public class ActivityResultBean {
    @SerializedName("an")
    public String mActivityName;
    @SerializedName("st")
    public long mStartTimeUs;
    @SerializedName("et")
    public long mEndTimeUs;
    @SerializedName("lt")
    public long mLoadTimeUs;

    public ActivityResultBean() {
    }
}
