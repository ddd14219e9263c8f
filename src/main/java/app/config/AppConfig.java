/*
 * Keeps app-wide configuration in static collections that every AppConfig object shares: a
 * key-value map, a Handler, Iconify fonts and OkHttp interceptors. Setup chains the setters on the
 * single instance and then calls init, which registers the fonts and marks the map ready. getValue
 * checks that flag, so any read before init throws.
 */
package app.config;

import android.os.Handler;

import com.joanzapata.iconify.IconFontDescriptor;
import com.joanzapata.iconify.Iconify;

import okhttp3.Interceptor;

import java.util.ArrayList;
import java.util.HashMap;

public class AppConfig {

    public static final HashMap<Object, Object> values = new HashMap<>();
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so that thread
     * must have a Looper, such as the main thread.
     */
    public static final Handler handler = new Handler();
    public static final ArrayList<IconFontDescriptor> iconFonts = new ArrayList<>();
    public static final ArrayList<Interceptor> interceptors = new ArrayList<>();

    private static class InstanceHolder {
        public static final AppConfig INSTANCE = new AppConfig();
        public static AppConfig getInstance() {
            return INSTANCE;
        }
    }

    /**
     * dialog 是否延迟
     */
    public final AppConfig setLoaderDelay(long delay) {
        // Stored boxed as a Long, so readers must take it as Long and not as Integer.
        values.put(ConfigKey.LOADER_DELAYED, delay);
        return this;
    }

    public final void init() {
        initIconify();
        values.put(ConfigKey.CONFIG_READY, true);
    }

    public AppConfig() {
        // Because the map is static, creating any AppConfig resets the ready flag to false until
        // init runs again.
        values.put(ConfigKey.CONFIG_READY, false);
        values.put(ConfigKey.HANDLER, handler);
    }

    public final HashMap<Object, Object> getValues() {
        return values;
    }

    public static AppConfig getInstance() {return InstanceHolder.getInstance();}

    public final AppConfig addIconFont(IconFontDescriptor iconFont) {
        iconFonts.add(iconFont);
        return this;
    }

    public final AppConfig setApiHost(String apiHost) {
        values.put(ConfigKey.API_HOST, apiHost);
        return this;
    }

    public final AppConfig addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        // The same list object is stored each time, so the entry always holds every interceptor
        // added so far.
        values.put(ConfigKey.INTERCEPTOR, interceptors);
        return this;
    }

    public final void checkReady() {
        boolean ready = (Boolean) AppConfig.getInstance().getValues().get(ConfigKey.CONFIG_READY);
        if (!ready) {
            throw new RuntimeException("Configuration is not ready, call configure");
        }
    }

    @SuppressWarnings("unchecked")
    public final <T> T getValue(Object key) {
        checkReady();
        return (T) getValues().get(key);
    }

    public final void initIconify() {
        if (iconFonts.size() > 0) {
            // Iconify.with starts from the first font and later fonts are chained on in list
            // order; fonts added after this runs are not registered unless it runs again.
            Iconify.IconifyInitializer initializer = Iconify.with(iconFonts.get(0));
            for (int i=1;i<iconFonts.size();i++) {
                initializer.with(iconFonts.get(i));
            }
        }
    }
}
