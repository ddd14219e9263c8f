/*
 * AnrListener that passes every reported AnrError to AnrMonitor.handleAnr for the monitor given at
 * construction.
 */
package anr;

import com.ixreza.anr.AnrError;
import com.ixreza.anr.AnrListener;
import com.ixreza.anr.AnrMonitor;

/**
 * anr应用分析： 转发错误到固定的处理器
 * <p>
 */
public final class ForwardingErrorHandler implements AnrListener {
    /**
     * Monitor that receives all forwarded errors.
     */
    public AnrMonitor target;

    public ForwardingErrorHandler(AnrMonitor detector) {
        this.target = detector;
    }

    @Override
    public final void onAnr(AnrError e) {
        AnrMonitor.handleAnr(target, e);
    }
}
