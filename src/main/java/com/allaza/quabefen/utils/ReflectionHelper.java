/*
 * Wraps one target object so that its fields and methods can be read and called by name, even when
 * they are not public. Each member is looked up on the target's own runtime class, opened with
 * setAccessible, and then read or invoked. Lookup and invocation failures are rethrown as
 * ReflectionException.
 */
package com.allaza.quabefen.utils;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {
    private Object target;

    public ReflectionHelper(Object target) {
        this.target = target;
    }

    /**
     * Only fields declared on the runtime class itself are found, not inherited ones. The cast to
     * T is unchecked, so a wrong type only fails as a ClassCastException where the caller assigns
     * the result.
     */
    public <T> T readField(String fieldname) throws ReflectionException {
        try {
            Field field = target.getClass().getDeclaredField(fieldname);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (NoSuchFieldException e) {
            throw new ReflectionException("field not existent: " + fieldname, e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("can not change accessability of: " + fieldname, e);
        }

    }

    /**
     * Parameter types must match the declaration exactly. The returned Method can be passed to
     * callMethod repeatedly.
     */
    public Method prepareMethod(String methodname, Class<?>... parameterTypes) throws ReflectionException {
        Method m;
        try {
            m = target.getClass().getDeclaredMethod(methodname, parameterTypes);
            m.setAccessible(true);
            Log.d(DebugTags.AS_REFLECTION, "method name: " + m.getName() + " obj: " + m);
            return m;
        } catch (NoSuchMethodException e) {
            throw new ReflectionException("method not existent: " + methodname, e);
        }
    }

    /**
     * Exceptions thrown inside the invoked method arrive wrapped in InvocationTargetException and
     * are rewrapped here. Primitive results come back boxed, and the cast to T is unchecked.
     */
    public <T> T callMethod(Method method, Object... args) throws ReflectionException {
        try {
            Log.d(DebugTags.AS_REFLECTION, "method name: " + method.getName() + " obj: " + method);
            return (T) method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new ReflectionException("cound not invoke: " + method.getName(), e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException("can not change accessability of: " + method.getName(), e);
        }

    }

}
