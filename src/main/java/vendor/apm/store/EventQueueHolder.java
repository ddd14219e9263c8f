/*
 * Holds the single EventQueue created when this class initialises.
 */
package vendor.apm.store;

public final class EventQueueHolder {

    public static final EventQueue INSTANCE = new EventQueue((byte) 0);

    public static EventQueue getInstance() {
        return INSTANCE;
    }
}
