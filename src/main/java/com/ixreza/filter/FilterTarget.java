package com.ixreza.filter;

/**
 * Something the upload and sample filters decide on, by its value (e.g. a url).
 */
public interface FilterTarget {
    String getValue();
}
