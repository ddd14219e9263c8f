/*
 * Wraps the array of NetRecordBean that NetRecordBackup.saveToFile serializes as the JSON root,
 * one array per save.
 */
package com.ixreza.agent.android.net.backup;

import java.util.Arrays;

public class NetResultBackupBean {

    /**
     * Filled from the pending list just before each save; null until then.
     */
    public NetRecordBean[] mRecords;

    public NetResultBackupBean() {
    }

    public NetResultBackupBean(NetRecordBean[] mRecords) {
        this.mRecords = mRecords;
    }

    public NetRecordBean[] getmRecords() {
        return mRecords;
    }

    public void setmRecords(NetRecordBean[] mRecords) {
        this.mRecords = mRecords;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" when mRecords is unset.
        return "NetResultBackup [records=" + Arrays.toString(mRecords) + "]";
    }

}
