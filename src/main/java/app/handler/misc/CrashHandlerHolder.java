/*
 * Holds the single CrashHandler, built eagerly when this class is initialized.
 */
package app.handler.misc;

public final class CrashHandlerHolder {
    public final static CrashHandler instance = new CrashHandler((byte) 0);

    public static CrashHandler getInstance() {
        return instance;
    }
}
