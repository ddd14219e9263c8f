/*
 * Setters store one value each and return the builder, so calls chain; a field never set stays
 * null or 0, which ActionEvent.toString prints as an empty item.
 */
package agent.internal.useraction;

/**
 * Collects the fields of an ActionEvent; build() returns a new event with them.
 */
public final class ActionEventBuilder {
    private String title;
    private String action;
    private String tag;
    private String viewId;
    private long duration;

    public final ActionEventBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public final ActionEventBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    public final ActionEventBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public final ActionEventBuilder setViewId(String viewId) {
        this.viewId = viewId;
        return this;
    }

    public final ActionEventBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public final ActionEvent build() {
        // Each build copies the current values into a new event, so the builder can be reused and
        // later setters leave events already built unchanged.
        ActionEvent event = new ActionEvent();
        event.title = title;
        event.action = action;
        event.tag = tag;
        event.viewId = viewId;
        event.duration = duration;
        return event;
    }
}
