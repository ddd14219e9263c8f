/*
 * Calls one named method on a target object by reflection, as created by Reflector.method. invoke
 * resolves the method from type, set lazily to the target's runtime class, searching the
 * superclass chain for the exact parameter types. It then calls the method with the given
 * arguments and casts the result. A missing method, a failing call or a wrong result type all give
 * null.
 */
package com.ixreza.agent.android.util;

import java.lang.reflect.Method;

public final class MethodInvoker {

    public Object target;

    public String methodName;

    public Class<?>[] parameterTypes;

    public Class<?> type;

    public MethodInvoker(Reflector reflector, Object target, String methodName, Class<?>... parameterTypes) {
        this.target = target;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
    }

    public final <T> T invoke(Class<T> cast, Object... args) {
        Method method = findMethod();
        if (null == method) {
            return null;
        }
        try {
            // Exceptions thrown by the called method arrive wrapped in InvocationTargetException
            // and also end in null.
            return cast.cast(method.invoke(target, args));
        } catch (Exception e) {
            return null;
        }
    }

    private Method findMethod() {
        if (null == type) {
            type = target.getClass();
        }

        Method method = null;
        // Walk up the class hierarchy until the method is found
        for (Class<?> objClass = type; objClass != Object.class; objClass = objClass.getSuperclass()) {
            try {
                method = objClass.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                break;
            } catch (Exception e) {
            }
        }

        return method;
    }
}
