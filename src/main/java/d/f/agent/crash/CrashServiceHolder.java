/*
 * Keeps one shared NativeCrashManager; INSTANCE is not final, so getInstance returns whatever is
 * currently assigned.
 */
package d.f.agent.crash;

import com.ixreza.agent.android.crash.so.NativeCrashManager;

public final class CrashServiceHolder {

    public static NativeCrashManager INSTANCE = new NativeCrashManager();

    public static NativeCrashManager getInstance() {
        return INSTANCE;
    }
}
