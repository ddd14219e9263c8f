/*
 * A crash read back from preferences: its key, the Base64-decoded gzip bytes and the save time in
 * milliseconds.
 */
package vendor.apm.store;

public class StoredCrash {
    public String key;
    public byte[] data;
    public long timestamp;

    public StoredCrash(UserCrashStore store, String key, byte[] data, long timestamp) {
        this.key = key;
        this.data = data;
        this.timestamp = timestamp;
    }
}
