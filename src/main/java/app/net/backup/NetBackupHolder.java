/*
 * Holds one NetRecordBackup, created when this class is initialized and shared through
 * getBackupUtils.
 */
package app.net.backup;

import com.ixreza.agent.android.net.backup.NetRecordBackup;

public final class NetBackupHolder {

    public static final NetRecordBackup backupUtils = new NetRecordBackup();

    public static NetRecordBackup getBackupUtils() {
        return backupUtils;
    }
}
