/*
 * InterruptHandler that only logs the exception message at debug level through the Log2 logger,
 * without rethrowing.
 */
package anr;

import com.ixreza.anr.InterruptHandler;
import com.ixreza.log.Log2;

/**
 * anr应用分析： 线程中断后的日志
 * <p>
 */
public final class InterruptedLogger implements InterruptHandler {

    @Override
    public final void onInterrupted(InterruptedException exception) {
        Log2.getLogger().debug("Interrupted: " + exception.getMessage());
    }
}
