package com.allenliu.versionchecklib.v2.callback;

/**
 * Stand-in for the version-check library (no registry serves it): a forced update was cancelled.
 */
public interface ForceUpdateListener {
    void onShouldForceUpdate();
}
