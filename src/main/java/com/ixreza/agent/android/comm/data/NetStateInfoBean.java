package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * The network state of com.ixreza.device.NetworkStateInfo at one moment: type (wap, net, wifi),
 * subtype and the tcp ping figure.
 */
public class NetStateInfoBean {
    @SerializedName("nt")
    public String mNetworkType;
    @SerializedName("ns")
    public int mNetworkSubtype;
    @SerializedName("tp")
    public int mTcpPing;

    public NetStateInfoBean() {
    }
}
