/*
 * Forwards every logging call to a replaceable Logger. It starts with a NoOpLogger, so calls made
 * before setLogger are dropped. All methods synchronize on this instance, so swapping the delegate
 * never happens in the middle of a forwarded call.
 */
package com.ixreza.log;

public final class DelegatingLogger implements Logger {
    public Logger logger;

    /**
     * 使用一个{@link NoOpLogger}实例化 {@link DelegatingLogger} .
     */
    public DelegatingLogger() {
        logger = new NoOpLogger();
    }

    /**
     * 设置日志实现实例 .
     *
     * @param logger 日志实现的新实例 .
     */
    public synchronized final void setLogger(Logger logger) {
        // A null argument is stored as given, and after that every forwarded call would throw
        // NullPointerException.
        this.logger = logger;
    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public synchronized final void info(String logline) {
        logger.info(logline);
    }

    /**
     * Both this method and infoTertiary pass the line to the delegate's info method.
     */
    @Override
    public synchronized final void infoSecondary(String logline) {
        logger.info(logline);
    }

    @Override
    public synchronized final void infoTertiary(String logline) {
        logger.info(logline);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public synchronized final void warn(String logline) {
        logger.warn(logline);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public synchronized final void error(String logline) {
        logger.error(logline);
    }

    /**
     * {@inheritDoc} .
     */
    @Override
    public synchronized final void debug(String logline) {
        logger.debug(logline);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public synchronized final void exception(String description, Throwable e) {
        logger.exception(description, e);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public synchronized final void setLevel(int level) {
        // Applies only to the current delegate. A delegate installed later by setLogger keeps its
        // own level.
        logger.setLevel(level);
    }
}
