/*
 * Gson bean nested under CrashLogBean's al key; its own cb and am keys sit inside that object,
 * apart from the crash's keys of the same names.
 */
package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * The ANR part of a crash record (CrashReporter.buildAnrLog).
 */
public class ANRLogBean {
    @SerializedName("am")
    public String mAnrMessage;
    @SerializedName("at")
    public String mAnrThread;
    @SerializedName("ty")
    public String mAnrType;
    @SerializedName("cb")
    public String mCausedBy;
    @SerializedName("ap")
    public String mAnrPart;
    @SerializedName("tr")
    public String mAnrTrace;

    public ANRLogBean() {
    }

    @Override
    public String toString() {
        // Thread name and trace are left out of this text.
        return "ANRLogBean [type=" + mAnrType + ", message=" + mAnrMessage + ", causedBy=" + mCausedBy
                + ", part=" + mAnrPart + "]";
    }
}
