/*
 * Component callback that forwards only the UI-hidden trim level to the shared app state monitor,
 * which then reports the background at once. Other trim levels, configuration changes and low
 * memory are ignored.
 */
package app.state;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

final public class TrimMemoryListener implements ComponentCallbacks2 {

    @Override
    public final void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            AppStateMonitor.getInstance().onActivityHidden(AppStateMonitor.TRIM_MEMORY_UI_HIDDEN);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public final void onLowMemory() {

    }
}
