package com.ixreza.action;

/**
 * Told by ActionCollector when an activity of the app comes on screen or leaves it.
 */
public interface LifecycleListener {
    void onPause();

    void onResume();
}
