/*
 * Sorts LagResultBean objects by mFrameCount in ascending order. The monitor argument is accepted
 * but not stored.
 */
package fps;

import com.ixreza.agent.android.comm.data.LagResultBean;
import com.ixreza.lag.FpsLagMonitor;

import java.util.Comparator;

/**
 * fps帧率判定, 帧数的比较器
 * <p>
 */
public final class FrameCountComparator implements Comparator {
    public FrameCountComparator(FpsLagMonitor monitor) {
    }

    @Override
    public final int compare(Object obj, Object anotherObj) {
        int frameCount1 = ((LagResultBean) obj).mFrameCount;
        int frameCount2 = ((LagResultBean) anotherObj).mFrameCount;
        // It compares directly instead of subtracting, so extreme counts cannot overflow the
        // result.
        if (frameCount1 > frameCount2) {
            return 1;
        } else {
            return frameCount1 == frameCount2 ? 0 : -1;
        }
    }
}
