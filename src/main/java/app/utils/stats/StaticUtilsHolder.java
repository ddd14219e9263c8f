/*
 * Holds one AppStaticUtils, created at class initialization and shared through getUtils.
 */
package app.utils.stats;

import com.ixreza.agent.android.harvest.appstartinfo.AppStaticUtils;

public final class StaticUtilsHolder {

    public final static AppStaticUtils utils = new AppStaticUtils();


    public static AppStaticUtils getUtils() {
        return utils;
    }
}
