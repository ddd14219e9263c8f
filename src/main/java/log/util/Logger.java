/*
 * Sends tagged debug output to the orhanobut Logger only while level is at most 2.
 */
package log.util;


/**
 * 日志工具类
 */

public final class Logger {

    public static int level = 1;

    public static void log(String tag, Object msg) {
        if (level <= 2) {
            com.orhanobut.logger.Logger.t(tag).d(msg);
        }
    }

}
