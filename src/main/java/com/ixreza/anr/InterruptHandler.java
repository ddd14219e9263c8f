package com.ixreza.anr;

/**
 * A watchdog delegate that handles the interruption itself (anr.InterruptedLogger logs it).
 */
public interface InterruptHandler extends WatchDogDelegate {
}
