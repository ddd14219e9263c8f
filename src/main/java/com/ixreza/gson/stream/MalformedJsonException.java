/*
 * IOException signalling malformed JSON. Constructors taking a throwable attach it with initCause,
 * and the throwable-only one leaves the message null.
 */
package com.ixreza.gson.stream;

import java.io.IOException;

/**
 * Thrown when a reader encounters malformed JSON.
 */
public final class MalformedJsonException extends IOException {

    public static final long serialVersionUID = 1L;

    public MalformedJsonException(String msg) {
        super(msg);
    }

    public MalformedJsonException(String msg, Throwable throwable) {
        super(msg);
        initCause(throwable);
    }

    public MalformedJsonException(Throwable throwable) {
        initCause(throwable);
    }
}
