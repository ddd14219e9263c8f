package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * The header of every request: application token, device IP, device summary and SDK version.
 */
public class SDKProtoHeaderBean {
    @SerializedName("at")
    public String mApplicationToken;
    @SerializedName("di")
    public long mDeviceIp;
    @SerializedName("de")
    public String mDeviceInfo;
    @SerializedName("sv")
    public String mSdkVersion;

    public SDKProtoHeaderBean() {
    }
}
