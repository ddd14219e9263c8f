/*
 * Holds the single MessageQueue created when this class initialises.
 */
package vendor.apm.store;

public final class MessageQueueHolder {

    public static final MessageQueue INSTANCE = new MessageQueue((byte) 0);

    public static MessageQueue getInstance() {
        return INSTANCE;
    }
}
