/*
 * Static shortcuts over the AppConfig singleton.
 */
package app.config;

import android.content.Context;
import android.os.Handler;

public final class ConfigHelper {

    public static AppConfig initContext(Context context) {
        // Writes straight into the map without checkReady, so it can run before init; it stores
        // the application context, which outlives any activity, and returns the config so setters
        // can be chained.
        AppConfig.getInstance().getValues().put(ConfigKey.APPLICATION_CONTEXT, context.getApplicationContext());
        return AppConfig.getInstance();
    }

    public static AppConfig getConfig() {
        return AppConfig.getInstance();
    }

    public static Context getAppContext() {
        return getValue(ConfigKey.APPLICATION_CONTEXT);
    }

    public  static Handler getHandler() {
        return getValue(ConfigKey.HANDLER);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(Object key) {
        return (T) getConfig().getValue(key);
    }
}
