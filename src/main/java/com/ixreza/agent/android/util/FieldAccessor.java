/*
 * Reads one named field of a target object by reflection, as created by Reflector.field. get looks
 * the field up on type, which defaults lazily to the target's runtime class unless setType chose
 * another class, makes it accessible and casts its value. A missing field or a failed read yields
 * null instead of an exception.
 */
package com.ixreza.agent.android.util;

import java.lang.reflect.Field;

public final class FieldAccessor {

    public Object target;

    public String fieldName;

    public Class<?> type;

    public FieldAccessor(Reflector reflector, Object target, String fieldName) {
        this.target = target;
        this.fieldName = fieldName;
    }
    /**
     * cast.cast throws ClassCastException when the value has another type; null passes through.
     */
    public final <T> T get(Class<T> cast) {
        return cast.cast(readField(findField()));
    }

    public final FieldAccessor setType(Class<?> type) {
        this.type = type;
        return this;
    }

    private Field findField() {
        // getDeclaredField finds only fields declared directly on type; use setType with the
        // declaring superclass to reach an inherited one.
        if (null == type) {
            type = target.getClass();
        }
        Field field = null;
        try {
            field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }
        return field;
    }

    private Object readField(Field field) {
        Object object = null;
        if (null == field) {
            return null;
        } else {
            try {
                object = field.get(target);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
            return object;
        }
    }
}
