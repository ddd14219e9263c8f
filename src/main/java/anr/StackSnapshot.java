/*
 * Serializable pair of a message and stack frames, read through static accessors by
 * SnapshotThrowable.
 */
package anr;

import java.io.Serializable;

/**
 * anr应用分析： 记录消息和栈快照
 * <p>
 */
public final class StackSnapshot implements Serializable {
    /**
     * The array reference is stored as passed, so anyone holding the same array sees the same
     * frames.
     */
    public final StackTraceElement[] stackTrace;
    public final String message;

    public StackSnapshot(String message, StackTraceElement[] stackTrace) {
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public static String getMessage(StackSnapshot snapshot) {
        return snapshot.message;
    }

    public static StackTraceElement[] getStackTrace(StackSnapshot snapshot) {
        return snapshot.stackTrace;
    }
}
