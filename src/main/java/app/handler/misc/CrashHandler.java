/*
 * Uncaught-exception handler that only prints the throwable's stack trace; one shared instance is
 * obtained through CrashHandlerHolder.
 */
package app.handler.misc;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {


    public CrashHandler(byte ignored) {
        this();
    }

    public CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return CrashHandlerHolder.getInstance();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
    }


}
