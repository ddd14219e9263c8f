package com.ixreza.gson.stream;

/**
 * A structure, name, or value type in a JSON-encoded string.
 */
public enum JsonToken {
    BEGIN_ARRAY,
    END_ARRAY,

    BEGIN_OBJECT,
    END_OBJECT,

    /**
     * NAME is an object member's name, reported separately from its value.
     */
    NAME,

    STRING,
    NUMBER,
    BOOLEAN,

    NULL,

    END_DOCUMENT
}
