package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;

/**
 * What the app tells the collector when it asks for its configuration: the app version (defined
 * or read from the package), the channel id and the RYM version.
 */
public class ConfigRequestBean {
    @SerializedName("av")
    public String mAppVersion;
    @SerializedName("ch")
    public String mChannelId;
    @SerializedName("rv")
    public String mRymVersion;

    public ConfigRequestBean() {
    }
}
