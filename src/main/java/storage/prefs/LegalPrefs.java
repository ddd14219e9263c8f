/*
 * Keeps two persistent boolean flags, agreement and record, in a private SharedPreferences file;
 * both read false until first set.
 */
package storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ConfigHelper;

public final class LegalPrefs {

    /**
     * Opened when the class loads, so ConfigHelper's application context must exist before any
     * member here is first used.
     */
    public static final SharedPreferences prefs = ConfigHelper.getAppContext()
            .getSharedPreferences("lawyer_sp", Context.MODE_PRIVATE);

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static boolean isAgreed() {
        return getPrefs().getBoolean("APP_AGREE_FLAG", false);
    }

    public static void setAgreed(boolean agreed) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new flag.
        getPrefs().edit().putBoolean("APP_AGREE_FLAG", agreed).apply();
    }

    public static boolean isRecorded() {
        return getPrefs().getBoolean("APP_RECORD_FLAG", false);
    }

    public static void setRecorded(boolean recorded) {
        getPrefs().edit().putBoolean("APP_RECORD_FLAG", recorded).apply();
    }
}
