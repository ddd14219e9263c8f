package com.ixreza.exception;

import com.ixreza.crash.CrashRecord;

/**
 * An uncaught Java exception, in the layout of the user-defined crashes (UserCrashStore.reportCrash):
 * causedBy is "Caused by: " and the root cause, errorDump is causedBy, "\r\n", then the exception
 * chain with its "at ..." lines, each line ending in "\r\n".
 */
public final class JavaCrashInfo extends CrashRecord {
    public String causedBy;
    public String errorName;
    public String errorDump;

    public JavaCrashInfo(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        causedBy = "Caused by: " + root;
        errorName = throwable.getClass().getName();
        StringBuilder dump = new StringBuilder(causedBy).append("\r\n");
        for (Throwable cause = throwable; cause != null; cause = cause == root ? null : cause.getCause()) {
            if (cause != throwable) {
                dump.append("Caused by: ");
            }
            dump.append(cause).append("\r\n");
            for (StackTraceElement element : cause.getStackTrace()) {
                dump.append("at ").append(element).append("\r\n");
            }
        }
        errorDump = dump.toString();
    }
}
