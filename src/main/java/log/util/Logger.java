package log.util;

import d.c.a.b_2;

/**
 * 日志工具类
 */

public final class Logger {

    public static int level = 1;

    public static void log(String tag, Object msg) {
        if (level <= 2) {
            b_2.a(tag).a(msg);
        }
    }

}
