/*
 * Keeps one shared CrashTrail, created once in the static initializer and returned by getTrail.
 */
package app.crash.trail;

import com.ixreza.agent.android.harvest.crash.CrashTrail;

public final class CrashTrailHolder {

    public static CrashTrail trail;

    static {
        trail = new CrashTrail((byte) 0);
    }

    public static CrashTrail getTrail() {
        return trail;
    }
}
