/*
 * Mutable bean holding the fields of one socket event, copied from a SocketEventData by
 * NetRecordBackup.addSocketEvent, including both endpoints and the raw content bytes.
 */
package com.ixreza.agent.android.net.backup;

import java.util.Arrays;

public class PB_SocketEventDataBean {

    /**
     * The start and end times each come in two parts, copied straight from the event, and each
     * pair must be read together.
     */
    public int mStartSec;

    public int mStartUsec;

    public int mEndSec;

    public int mEndUsec;

    /**
     * Copied unchanged from the event's pid, together with tid below.
     */
    public int mPid;

    public int mTid;

    // Socket ID
    public int mS;

    public int mErrCode;

    /**
     * The event's own type, distinct from the record tag 1 in NetRecordBean.mType.
     */
    public int mType;

    /**
     * The remote address is a String while mLocalIP is an int, so the two endpoints are stored in
     * different forms.
     */
    public String mRemoteIp;

    public int mRemotePort;

    /**
     * Held as the int returned by getLocalIP; neither the bean nor toString converts it to text.
     */
    public int mLocalIP;

    public int mLocalPort;

    /**
     * Never null when filled by addSocketEvent, which substitutes an empty array; the setter and
     * constructor keep the array reference they receive rather than a copy.
     */
    public byte[] mContent;

    /**
     * addSocketEvent never sets this, so it stays false for records made there.
     */
    public boolean mBackground;

    public PB_SocketEventDataBean() {
    }

    /**
     * Takes all fifteen fields in declaration order, with mS between mTid and mErrCode.
     */
    public PB_SocketEventDataBean(int mStartSec, int mStartUsec, int mEndSec, int mEndUsec, int mPid, int mTid,
                                  int mS, int mErrCode, int mType, String mRemoteIp, int mRemotePort, int mLocalIP,
                                  int mLocalPort, byte[] mContent, boolean mBackground) {
        this.mStartSec = mStartSec;
        this.mStartUsec = mStartUsec;
        this.mEndSec = mEndSec;
        this.mEndUsec = mEndUsec;
        this.mPid = mPid;
        this.mTid = mTid;
        this.mS = mS;
        this.mErrCode = mErrCode;
        this.mType = mType;
        this.mRemoteIp = mRemoteIp;
        this.mRemotePort = mRemotePort;
        this.mLocalIP = mLocalIP;
        this.mLocalPort = mLocalPort;
        this.mContent = mContent;
        this.mBackground = mBackground;
    }

    /**
     * Returns the stored array itself, so a caller changing it changes this bean's content.
     */
    public byte[] getmContent() {
        return mContent;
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

    public int getmLocalIP() {
        return mLocalIP;
    }

    public int getmLocalPort() {
        return mLocalPort;
    }

    public int getmPid() {
        return mPid;
    }

    public String getmRemoteIp() {
        return mRemoteIp;
    }

    public int getmRemotePort() {
        return mRemotePort;
    }

    public int getmS() {
        return mS;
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

    public void setmContent(byte[] mContent) {
        this.mContent = mContent;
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

    public void setmLocalIP(int mLocalIP) {
        this.mLocalIP = mLocalIP;
    }

    public void setmLocalPort(int mLocalPort) {
        this.mLocalPort = mLocalPort;
    }

    public void setmPid(int mPid) {
        this.mPid = mPid;
    }

    public void setmRemoteIp(String mRemoteIp) {
        this.mRemoteIp = mRemoteIp;
    }

    public void setmRemotePort(int mRemotePort) {
        this.mRemotePort = mRemotePort;
    }

    public void setmS(int mS) {
        this.mS = mS;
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
        // Arrays.toString prints every content byte as a signed decimal, so a large payload gives
        // a very long string, and a null array prints as "null".
        return "PB_SocketEventData [start_sec=" + mStartSec + ", start_usec=" + mStartUsec + ", end_sec=" + mEndSec
                + ", end_usec=" + mEndUsec + ", pid=" + mPid + ", tid=" + mTid + ", s=" + mS + ", errCode=" + mErrCode
                + ", type=" + mType + ", remoteIp=" + mRemoteIp + ", remotePort=" + mRemotePort + ", localIP="
                + mLocalIP + ", localPort=" + mLocalPort + ", content=" + Arrays.toString(mContent) + ", background="
                + mBackground + "]";
    }

}
