/*
 * Callback that receives the AnrError a watchdog captures.
 */
package com.ixreza.anr;

/**
 * anr listener
 */
public interface AnrListener {
    void onAnr(AnrError anrError);
}
