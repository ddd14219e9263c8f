/*
 * One event record filled in field by field by EventQueue.add.
 */
package vendor.apm.store;

import java.util.Map;

public final class QueuedEvent {
    public Map<String, Object> attributes;
    public String name = "";
    public String value = "";
    public long timestamp = 0L;

    public QueuedEvent(EventQueue queue) {
    }
}
