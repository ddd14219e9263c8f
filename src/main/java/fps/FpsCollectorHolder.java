/*
 * Holds one FpsMonitor created at class load and shared through getInstance.
 */
package fps;

/**
 * fps收集数据的容器
 * <p>
 */
public final class FpsCollectorHolder {
    public final static FpsMonitor collector = new FpsMonitor();

    public static FpsMonitor getInstance() {
        return collector;
    }
}
