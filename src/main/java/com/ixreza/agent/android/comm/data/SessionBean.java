/*
 * Holds one custom event (its id, name, start time and key-value text), with the network state at
 * that moment nested under ns.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * A custom event the app reports.
 */
public class SessionBean {
    @SerializedName("ei")
    public String mEventId;
    @SerializedName("en")
    public String mEventName;
    @SerializedName("st")
    public long mEventStartTimeUs;
    @SerializedName("kv")
    public String mKeyValue;
    @SerializedName("ns")
    public NetStateInfoBean mDeviceNetStateInfo;

    public SessionBean() {
    }

    @Override
    public String toString() {
        // Prints the four event fields; the nested net state is left out.
        return "SessionBean [eventId=" + mEventId + ", eventName=" + mEventName + ", startTimeUs="
                + mEventStartTimeUs + ", keyValue=" + mKeyValue + "]";
    }
}
