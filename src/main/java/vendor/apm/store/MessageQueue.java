/*
 * Buffers title and body messages, stamped with agent uptime, in a thread-safe queue that getQueue
 * exposes directly.
 */
package vendor.apm.store;

import com.ixreza.config.AgentConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 临时 队列 保存数据
 */
public final class MessageQueue extends BaseStore {
    public Queue<QueuedMessage> messages = new ConcurrentLinkedQueue<QueuedMessage>();

    public MessageQueue(byte ignored) {
        this();
    }

    /**
     * 放置所有消息数据
     */
    public final boolean add(String title, String body){
        // Both parts must be non-null, though empty strings pass; add on this unbounded queue
        // returns true.
        if((title != null)&&(body != null)) {
            return messages.add(new QueuedMessage(this, AgentConfig.getUptimeMicros(), title, body));
        }
        return false;
    }

    public MessageQueue() {
    }

    public final Queue<QueuedMessage> getQueue() {
        return messages;
    }
}
