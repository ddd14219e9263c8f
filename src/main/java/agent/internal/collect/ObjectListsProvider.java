/*
 * Holds one shared ObjectLists, built at class load; getInstance returns that same object.
 */
package agent.internal.collect;

import com.ixreza.collect.ObjectLists;

public final class ObjectListsProvider {
    public static final ObjectLists INSTANCE = new ObjectLists((byte) 0);

    public static ObjectLists getInstance() {
        return INSTANCE;
    }
}
