/*
 * Runnable that advances the watchdog's shared tick counter by one and wraps it modulo
 * Integer.MAX_VALUE.
 */
package anr;

import com.ixreza.anr.AnrWatchDog;

/**
 * anr应用分析： 检测是否发生了anr的监视定时器任务
 * <p>
 */
public final class CounterResetTask implements Runnable {
    public AnrWatchDog watchDog;

    public CounterResetTask(AnrWatchDog watchDog) {
        this.watchDog = watchDog;
    }

    @Override
    public final void run() {
        // Example: 2147483646 increments to 2147483647, and the remainder stores 0.
        AnrWatchDog.getTickCounter(watchDog).getAndSet(AnrWatchDog.getTickCounter(watchDog).incrementAndGet() % Integer.MAX_VALUE);
    }
}
