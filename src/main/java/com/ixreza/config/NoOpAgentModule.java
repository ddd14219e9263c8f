package com.ixreza.config;

import android.content.Context;

/**
 * IxreZa Noop Agent Module
 */
public final class NoOpAgentModule implements AgentModule {

    /**
     * Does nothing: refresh requests are dropped, the config value is 0, and the context and name
     * are null.
     */
    @Override
    public final void requestRefresh() {
    }

    @Override
    public final int getConfigValue() {
        return 0;
    }

    @Override
    public final Context getContext() {
        return null;
    }

    @Override
    public final String getAppName() {
        return null;
    }
}
