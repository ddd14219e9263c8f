/*
 * Collects named events, each stamped with agent uptime, in a lock-free queue that getQueue hands
 * out directly.
 */
package vendor.apm.store;

import com.ixreza.config.AgentConfig;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class EventQueue extends BaseStore {
    public Queue<QueuedEvent> events = new ConcurrentLinkedQueue<QueuedEvent>();

    public EventQueue(byte ignored) {
        this();
    }

    /**
     * 放置所有事件数据
     */
    public final boolean add(String name, String value, Map<String, Object> attributes){
        // Null or empty names are rejected; value and attributes may be null and are stored as
        // given.
        if((name != null)&&(name.length()>0)) {
            QueuedEvent event = new QueuedEvent(this);
            event.name = name;
            event.value = value;
            event.attributes = attributes;
            event.timestamp = AgentConfig.getUptimeMicros();
            // ConcurrentLinkedQueue is unbounded, so offer returns true once the name passes.
            return events.offer(event);
        }
        return false;
    }

    public EventQueue() {
    }

    public final Queue<QueuedEvent> getQueue() {
        return events;
    }
}
