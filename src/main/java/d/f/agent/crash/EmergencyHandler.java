/*
 * Receives emergency callbacks for a NativeCrashManager and forwards them to handleEmergency,
 * logging whether a message came with the call.
 */
package d.f.agent.crash;

import com.ixreza.agent.android.crash.so.EmergencyCallback;
import com.ixreza.agent.android.crash.so.NativeCrashManager;
import com.ixreza.log.Log2;

public final class EmergencyHandler implements EmergencyCallback {
    public NativeCrashManager crashManager;

    public EmergencyHandler(NativeCrashManager nativeCrashManager) {
        this.crashManager = nativeCrashManager;
    }


    @Override
    public final void onEmergency(String logPath, String message) {
        // A non-null message goes straight through without the placeholder entries.
        if (message != null) {
            Log2.getLogger().info("emergency ");

            NativeCrashManager.handleEmergency(this.crashManager, logPath, message);
        } else {
            Log2.getLogger().info("emergency null");

            // without a message, write placeholder expanded entries first
            NativeCrashManager.writeCrashLog(logPath, "expanded_key_1", "expanded_content");
            NativeCrashManager.writeCrashLog(logPath, "expanded_key_2", "expanded_content_row_1\nexpanded_content_row_2");

            // The message stays null here; the two entries written above are already in the file
            // at logPath before handleEmergency runs.
            NativeCrashManager.handleEmergency(this.crashManager, logPath, null);
        }
    }
}
