package com.ixreza.trace;

import com.ixreza.config.AgentConfig;

/**
 * Helpers for the DNS and socket traces.
 */
public final class TraceUtils {

    private TraceUtils() {
    }

    /**
     * The agent's own config and upload hosts are not traced.
     */
    public static boolean shouldIgnoreHost(String host) {
        if (host == null) {
            return true;
        }
        return host.equalsIgnoreCase(AgentConfig.getConfigHost()) || host.equalsIgnoreCase(AgentConfig.getUploadHost());
    }

    public static boolean isIpv6(String address) {
        return address != null && address.indexOf(':') != address.lastIndexOf(':');
    }
}
