package com.ixreza.anr;

/**
 * Told when the watchdog thread is interrupted while it waits for the main thread.
 */
public interface WatchDogDelegate {
    void onInterrupted(InterruptedException exception);
}
