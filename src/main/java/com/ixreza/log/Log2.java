package com.ixreza.log;

public final class Log2 {
    /**
     * Starts with a NoOpLogger inside, so nothing is logged until setLogger is called.
     */
    public static DelegatingLogger delegate = new DelegatingLogger();  //委托的日志实现

    /**
     * Gets an instance of the {@link Logger} interface that can be used to log Agent messages.
     *
     * @return A concrete implementation of {@link Logger}
     */
    public static Logger getLogger() {
        return delegate;
    }

    public static Logger getInstance() {
        return delegate;
    }

    /**
     * Sets the logger provided by the hosting application
     *
     * @param newLogger The logger provided by the hosting application
     */
    public static void setLogger(Logger newLogger) {
        // Swaps the target inside the shared delegate, so Logger references already returned by
        // getLogger use the new logger.
        delegate.setLogger(newLogger);
    }

}
