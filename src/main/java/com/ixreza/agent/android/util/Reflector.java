/*
 * Entry point of a small fluent reflection API: it holds a non-null target and hands out a
 * FieldAccessor or MethodInvoker bound to it for a named member.
 */
package com.ixreza.agent.android.util;

public final class Reflector {

    public Object target;

    public Reflector(Object target) {
        if (null == target) {
           throw new IllegalArgumentException("Object can not be null.");
        }
        this.target = target;
    }

    public final FieldAccessor field(String name) {
        return new FieldAccessor(this, target, name);
    }

    public final MethodInvoker method(String name, Class<?>... parameterTypes) {
        return new MethodInvoker(this, target, name, parameterTypes);
    }
}
