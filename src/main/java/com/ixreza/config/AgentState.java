package com.ixreza.config;

/**
 * Internal Agent State Data Structure
 */
public enum AgentState {
    /**
     * INIT until startAgent passes its gate, then STARTED, and STOPED after stop().
     */
    INIT,
    STARTED,
    STOPED
}
