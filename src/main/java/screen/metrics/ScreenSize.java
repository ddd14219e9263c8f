/*
 * Reports the display's width and height in pixels, read afresh from the application context's
 * display metrics on every call, with no caching.
 */
package screen.metrics;

import app.config.ConfigHelper;

public final class ScreenSize {

    public static int getHeight() {
        return ConfigHelper.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getWidth() {
        return ConfigHelper.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

}
