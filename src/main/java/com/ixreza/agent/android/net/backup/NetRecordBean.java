/*
 * Holds one recorded network event in which mType selects whether mDnsMsg or mSocketMsg carries
 * the data, as NetRecordBackup fills it.
 */
package com.ixreza.agent.android.net.backup;

public class NetRecordBean {
    // 0 : dns ; 1 : socket
    public int mType;
    /**
     * Set only for type 0 records built by NetRecordBackup; null otherwise.
     */
    public PB_DnsEventDataBean mDnsMsg;
    /**
     * Set only for type 1 records built by NetRecordBackup; null otherwise.
     */
    public PB_SocketEventDataBean mSocketMsg;

    public NetRecordBean() {
    }

    /**
     * Does not check that the supplied message matches mType, so callers must keep the tag and the
     * message consistent.
     */
    public NetRecordBean(int mType, PB_DnsEventDataBean mDnsMsg, PB_SocketEventDataBean mSocketMsg) {
        this.mType = mType;
        this.mDnsMsg = mDnsMsg;
        this.mSocketMsg = mSocketMsg;
    }

    public PB_DnsEventDataBean getmDnsMsg() {
        return mDnsMsg;
    }

    public PB_SocketEventDataBean getmSocketMsg() {
        return mSocketMsg;
    }

    public int getmType() {
        return mType;
    }

    public void setmDnsMsg(PB_DnsEventDataBean mDnsMsg) {
        this.mDnsMsg = mDnsMsg;
    }

    public void setmSocketMsg(PB_SocketEventDataBean mSocketMsg) {
        this.mSocketMsg = mSocketMsg;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    @Override
    public String toString() {
        // The unused message half prints as "null", because string concatenation renders a null
        // reference that way.
        return "NetRecord [type=" + mType + ", dnsMsg=" + mDnsMsg + ", socketMsg=" + mSocketMsg + "]";
    }

}
