/*
 * One message record holding its uptime stamp, title and body as passed in.
 */
package vendor.apm.store;

public final class QueuedMessage {
    public long time;
    public String title;
    public String body;

    public QueuedMessage(MessageQueue queue, long time, String title, String body) {
        this.time = time;
        this.title = title;
        this.body = body;
    }
}
