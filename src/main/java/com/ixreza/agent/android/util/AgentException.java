package com.ixreza.agent.android.util;

/**
 * The message always gets messagePrefix in front, so "x" becomes "IxreZaAgentException : x".
 */
public final class AgentException extends Exception {
    public static String messagePrefix = "IxreZaAgentException : ";

    public AgentException(String message) {
        super(messagePrefix + message);
    }
}
