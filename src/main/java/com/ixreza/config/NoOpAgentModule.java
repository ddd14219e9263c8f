package com.ixreza.config;

import android.content.Context;

/**
 * IxreZa Noop Agent Module
 */
public final class NoOpAgentModule implements AgentModule {

    /**
     * Does nothing: stop requests are dropped, requestUpload returns 0, and the context and name
     * are null.
     */
    @Override
    public final void requestStop() {
    }

    @Override
    public final int requestUpload() {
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
