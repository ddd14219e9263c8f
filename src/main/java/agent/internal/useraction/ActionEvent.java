package agent.internal.useraction;

/**
 * One user action: what was touched (title, view id, tag), how (action, e.g. "onClicked") and
 * when, in microseconds since the current activity resumed.
 */
public final class ActionEvent {
    public String title;
    public String action;
    public String tag;
    public String viewId;
    public long duration;

    /**
     * One item of the activity records' action chain: the fields joined by "|", a missing one left
     * empty, e.g. "1500000|onClicked|OK|0x7f080001|".
     */
    @Override
    public final String toString() {
        return duration + "|" + clean(action) + "|" + clean(title) + "|" + clean(viewId) + "|" + clean(tag);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
