package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * An activity span with the one before it, the network state and whether the app was left.
 */
public class ActionActivityResultBean {
    @SerializedName("aa")
    public ActionActivityBean mActionActivity;
    @SerializedName("laa")
    public ActionActivityBean mLastActionActivity;
    @SerializedName("ns")
    public NetStateInfoBean mNetStateInfo;
    @SerializedName("q")
    public boolean mIsQuit;

    public ActionActivityResultBean() {
    }
}
