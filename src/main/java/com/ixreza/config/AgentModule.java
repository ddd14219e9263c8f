/*
 * Contract for upload and stop requests and context and name lookup, implemented by
 * AgentController and NoOpAgentModule.
 */
package com.ixreza.config;

import android.content.Context;

/**
 * 该接口定义Agent内部模块
 */
public interface AgentModule {
    int requestUpload();
    void requestStop();
    Context getContext();
    String getAppName();
}
