/*
 * Mutable bean holding the fields of one DNS event, copied from a DnsEventData by
 * NetRecordBackup.addDnsEvent, with public fields plus getters and setters.
 */
package com.ixreza.agent.android.net.backup;

public class PB_DnsEventDataBean {

    /**
     * The start time is stored in two parts, copied from the event's start_sec and start_usec, and
     * the two must be read together.
     */
    public int mStartSec;

    public int mStartUsec;

    /**
     * The end time is split the same way as the start, from end_sec and end_usec.
     */
    public int mEndSec;

    public int mEndUsec;

    /**
     * Copied unchanged from the event's pid, together with tid below.
     */
    public int mPid;

    public int mTid;

    /**
     * Copied unchanged; NetRecordBackup does not interpret it.
     */
    public int mErrCode;

    /**
     * The event's own type copied from DnsEventData, distinct from the record tag in
     * NetRecordBean.mType.
     */
    public int mType;

    public String mHostname;

    public String mIp;

    /**
     * Never null when filled by addDnsEvent, which substitutes an empty string, though the
     * constructor and setter accept null.
     */
    public String mErrMsg;

    /**
     * addDnsEvent never sets this, so it stays false for records made there.
     */
    public boolean mBackground;

    public PB_DnsEventDataBean() {
    }

    /**
     * Takes all twelve fields in declaration order; NetRecordBackup uses the no-argument
     * constructor and setters instead.
     */
    public PB_DnsEventDataBean(int mStartSec, int mStartUsec, int mEndSec, int mEndUsec, int mPid, int mTid,
                               int mErrCode, int mType, String mHostname, String mIp, String mErrMsg, boolean mBackground) {
        this.mStartSec = mStartSec;
        this.mStartUsec = mStartUsec;
        this.mEndSec = mEndSec;
        this.mEndUsec = mEndUsec;
        this.mPid = mPid;
        this.mTid = mTid;
        this.mErrCode = mErrCode;
        this.mType = mType;
        this.mHostname = mHostname;
        this.mIp = mIp;
        this.mErrMsg = mErrMsg;
        this.mBackground = mBackground;
    }

    public int getmEndSec() {
        return mEndSec;
    }

    public int getmEndUsec() {
        return mEndUsec;
    }

    public int getmErrCode() {
        return mErrCode;
    }

    public String getmErrMsg() {
        return mErrMsg;
    }

    public String getmHostname() {
        return mHostname;
    }

    public String getmIp() {
        return mIp;
    }

    public int getmPid() {
        return mPid;
    }

    public int getmStartSec() {
        return mStartSec;
    }

    public int getmStartUsec() {
        return mStartUsec;
    }

    public int getmTid() {
        return mTid;
    }

    public int getmType() {
        return mType;
    }

    public boolean ismBackground() {
        return mBackground;
    }

    public void setmBackground(boolean mBackground) {
        this.mBackground = mBackground;
    }

    public void setmEndSec(int mEndSec) {
        this.mEndSec = mEndSec;
    }

    public void setmEndUsec(int mEndUsec) {
        this.mEndUsec = mEndUsec;
    }

    public void setmErrCode(int mErrCode) {
        this.mErrCode = mErrCode;
    }

    public void setmErrMsg(String mErrMsg) {
        this.mErrMsg = mErrMsg;
    }

    public void setmHostname(String mHostname) {
        this.mHostname = mHostname;
    }

    public void setmIp(String mIp) {
        this.mIp = mIp;
    }

    public void setmPid(int mPid) {
        this.mPid = mPid;
    }

    public void setmStartSec(int mStartSec) {
        this.mStartSec = mStartSec;
    }

    public void setmStartUsec(int mStartUsec) {
        this.mStartUsec = mStartUsec;
    }

    public void setmTid(int mTid) {
        this.mTid = mTid;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    @Override
    public String toString() {
        // The labels use the underscored names of the source event fields, not the bean's field
        // names.
        return "PB_DnsEventData [start_sec=" + mStartSec + ", start_usec=" + mStartUsec + ", end_sec=" + mEndSec
                + ", end_usec=" + mEndUsec + ", pid=" + mPid + ", tid=" + mTid + ", errCode=" + mErrCode + ", type="
                + mType + ", hostname=" + mHostname + ", ip=" + mIp + ", errMsg=" + mErrMsg + ", background="
                + mBackground + "]";
    }

}
