/*
 * Supplies one value on demand; TimedResultTask calls provide on its own thread.
 */
package com.ixreza.agent.android.util;

public interface ResultProvider {
    Object provide();
}
