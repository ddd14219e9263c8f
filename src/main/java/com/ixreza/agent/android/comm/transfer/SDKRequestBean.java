package com.ixreza.agent.android.comm.transfer;

import com.google.gson.annotations.SerializedName;
import com.ixreza.agent.android.util.GsonHelper;

/**
 * One request to the collector: the header with either a config request or the upload data.
 */
public class SDKRequestBean {
    @SerializedName("h")
    public SDKProtoHeaderBean mSdkProtoHeader;
    @SerializedName("cr")
    public ConfigRequestBean mConfigRequest;
    @SerializedName("udr")
    public UploadDataRequestBean mUploadDataRequest;

    public SDKRequestBean() {
    }

    @Override
    public String toString() {
        return GsonHelper.toJson(this);
    }
}
