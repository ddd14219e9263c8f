package com.ixreza.upload;

import com.ixreza.config.AgentConfig;

/**
 * Values naming the collector itself are not uploaded as app data.
 */
public final class UploadFilter {
    public static boolean accept(String value) {
        return !value.contains(AgentConfig.getConfigHost()) && !value.contains(AgentConfig.getUploadHost());
    }
}
