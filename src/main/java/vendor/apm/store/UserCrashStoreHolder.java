/*
 * Holds the single UserCrashStore, created at class initialisation, so ApmDataSender.getContext()
 * is read at that moment.
 */
package vendor.apm.store;

public final class UserCrashStoreHolder {

    public static final UserCrashStore INSTANCE = new UserCrashStore((byte) 0);

    public static UserCrashStore getInstance() {
        return INSTANCE;
    }
}
