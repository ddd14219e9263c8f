package com.ixreza.state;

/**
 * Told by AppStateMonitor when the app has gone to the foreground or to the background.
 */
public interface AppStateListener {
    void applicationForegrounded();

    void applicationBackgrounded();
}
