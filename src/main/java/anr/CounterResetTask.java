package anr;

import com.ixreza.anr.AnrWatchDog;

/**
 * anr应用分析： 检测是否发生了anr的监视定时器任务
 * <p>
 */
public final class CounterResetTask implements Runnable {
    public AnrWatchDog holder;

    public CounterResetTask(AnrWatchDog detector) {
        this.holder = detector;
    }

    @Override
    public final void run() {
        // Increments, then wraps with % Integer.MAX_VALUE, so reaching MAX_VALUE stores 0 instead
        // of overflowing.
        AnrWatchDog.getTickCounter(holder).getAndSet(AnrWatchDog.getTickCounter(holder).incrementAndGet() % Integer.MAX_VALUE);
    }
}
