/*
 * Discards every call. It is the delegate that DelegatingLogger holds until a real logger is
 * installed.
 */
package com.ixreza.log;

public final class NoOpLogger implements Logger {

    /**
     * Creates an instance of a noop implementation of the logger interface
     */
    public NoOpLogger() {
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void info(String logline) {

    }

    /**
     * infoSecondary and infoTertiary, like every other method here, have empty bodies. setLevel
     * also ignores its value, so levels that the other loggers reject are accepted here without
     * error.
     */
    @Override
    public final void infoSecondary(String logline) {

    }

    @Override
    public final void infoTertiary(String logline) {

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void warn(String logline) {

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void error(String logline) {

    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public final void debug(String logline) {

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void exception(String description, Throwable e) {

    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final void setLevel(int level) {

    }
}
