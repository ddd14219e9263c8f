package com.ixreza.state;

/**
 * Whether an activity of the app is visible, as AppStateMonitor works it out.
 */
public enum ForegroundState {
    IN_FOREGROUND,
    NOT_IN_FOREGROUND
}
