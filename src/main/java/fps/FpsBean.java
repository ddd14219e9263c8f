/*
 * Mutable holder of one frame-rate value and its occurTimeUs timestamp.
 */
package fps;

/**
 * fps帧率值及其发生时间
 * <p>
 */
public final class FpsBean {
    public int fpsValue;
    public long occurTimeUs;

    /**
     * The arguments come time first, then value, the reverse of the field order.
     */
    public FpsBean(long occurTimeUs, int fpsValue) {
        this.occurTimeUs = occurTimeUs;
        this.fpsValue = fpsValue;
    }

    @Override
    public final String toString() {
        return "FpsBean [mOccurTimeUs=" + occurTimeUs + ", mFpsValue=" + fpsValue + "]";
    }
}
