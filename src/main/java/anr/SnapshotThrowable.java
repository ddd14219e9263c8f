/*
 * Throwable whose message and stack trace come from a StackSnapshot rather than from where it is
 * created. The cause argument lets snapshots be chained.
 */
package anr;

/**
 * anr应用分析： 异常为快照
 * <p>
 */
public final class SnapshotThrowable extends Throwable {
    public StackSnapshot snapshot;

    public SnapshotThrowable(StackSnapshot snapshot, SnapshotThrowable throwable) {
        super(StackSnapshot.getMessage(snapshot), throwable);
        this.snapshot = snapshot;
        // 父类构造时快照尚未赋值，这里再设置快照中的栈
        fillInStackTrace();
    }

    /**
     * Replaces the recorded frames with the snapshot's frames instead of the current thread's.
     */
    @Override
    public final Throwable fillInStackTrace() {
        if (this.snapshot != null) {
            setStackTrace(StackSnapshot.getStackTrace(this.snapshot));
        }
        return this;
    }
}
