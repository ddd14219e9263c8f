/*
 * Object that prints as "null", counts as equal to null and to itself, and returns itself from
 * clone.
 */
package nil;

/**
 * 表示 null 的占位对象
 */
public final class NullValue {
    public NullValue() {
    }

    @Override
    public final Object clone() {
        return this;
    }

    @Override
    public final boolean equals(Object obj) {
        // Any null argument counts as equal, as does the same instance.
        return obj == null || obj == this;
    }

    @Override
    public final String toString() {
        return "null";
    }
}
