package com.ixreza.sample;

/**
 * An empty value carries nothing to sample.
 */
public final class SampleFilter {
    public static boolean accept(String value) {
        return value.length() > 0;
    }
}
