package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The interaction data of one activity: lags, traced methods and threads, memory and cpu samples.
 */
public class InteractResultBean {
    @SerializedName("lr")
    public List<LagResultBean> mLagResult;
    @SerializedName("mi")
    public List<MethodInfoBean> mMethodInfo;
    @SerializedName("ti")
    public List<ThreadInfoBean> mThreadInfo;
    @SerializedName("mc")
    public List<MemoryCpuInfoBean> mMemoryCpuInfo;
    @SerializedName("am")
    public NetStateInfoBean mAccessMode;
    @SerializedName("ds")
    public DeviceStateInfoBean mDeviceStateInfo;
    @SerializedName("as")
    public List<String> mCrashTrail;

    public InteractResultBean() {
    }
}
