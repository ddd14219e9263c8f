package fps;

/**
 * fps收集数据的容器
 * <p>
 */
public final class FpsCollectorHolder {
    /**
     * Single shared collector, created when this class is first loaded.
     */
    public final static FpsCollector collector = new FpsCollector();

    public static FpsCollector getInstance() {
        return collector;
    }
}
