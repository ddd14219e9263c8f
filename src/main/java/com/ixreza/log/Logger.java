/*
 * Defines the logging contract for the agent. The three default methods route error with a
 * throwable and logError to exception, and route verbose to debug. Implementers therefore need
 * only the eight abstract methods.
 */
package com.ixreza.log;

public interface Logger {
	void info(String logline);
	void infoSecondary(String logline);
    void infoTertiary(String logline);
	void warn(String logline);
	void error(String logline);
	void debug(String logline);
	void exception(String description, Throwable e);
	void setLevel(int logLevel);

	default void error(String description, Throwable e) {
		exception(description, e);
	}

	default void logError(String description, Throwable e) {
		exception(description, e);
	}

	default void verbose(String logline) {
		debug(logline);
	}
}
