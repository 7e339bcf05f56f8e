/*
 * Finds fields and methods by reflection, walking from a class up through its superclasses until a
 * match is found or the chain runs out. getOuterThisField fetches the field of an inner-class
 * instance that points at its enclosing instance, and caches it per class under a lock. findMethod
 * keeps only methods whose name matches, that isAccessible allows from a package and that
 * parameterTypesMatch accepts. findField takes the first declared field with the given name.
 */
package com.jalvibex.library.util;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class Reflection {
    /**
     * Keyed by runtime class; it is read and written only inside synchronized(fieldCache).
     */
    private static final HashMap<Class, Field> fieldCache = new HashMap<>();

    public static Field getOuterThisField(final Object obj) throws NoSuchFieldException {
        synchronized (fieldCache) {
            Class clazz = obj.getClass();
            if (fieldCache.containsKey(clazz)) {
                return fieldCache.get(clazz);
            }

            // this$0 is the name javac gives the enclosing-instance field. A class without one
            // throws NoSuchFieldException and nothing is cached. setAccessible is needed because
            // that field is not public.
            Field field = obj.getClass().getDeclaredField("this$0");
            field.setAccessible(true);

            fieldCache.put(clazz, field);

            return field;
        }
    }

    /**
     * Returns the first declared method that passes all three checks. Otherwise it recurses into
     * the superclass, passing the current class's package as the new pd. Walking past Object
     * reaches a null class and ends with NoSuchMethodException("No class").
     */
    public static Method findMethod(Package pd, Class cls, String methodName, Class[] params, boolean strict)
            throws NoSuchMethodException {
        if (cls == null) {
            throw new NoSuchMethodException("No class");
        }
        if (methodName == null) {
            throw new NoSuchMethodException("No method name");
        }

        Method meth = null;
        Method[] meths = cls.getDeclaredMethods();
        for (int i = 0; i < meths.length && meth == null; i++) {
            if (meths[i].getName().equals(methodName) && isAccessible(pd, meths[i]) &&
                    parameterTypesMatch(meths[i].getParameterTypes(), params, strict)) {
                meth = meths[i];
            }
        }
        if (meth != null) {
            return meth;
        }
        return findMethod(cls.getPackage(), cls.getSuperclass(), methodName, params, strict);
    }

    /**
     * There is no access check here. The first class in the chain that declares fieldName wins, so
     * a subclass field hides a superclass field with the same name.
     */
    public static Field findField(Package pd, Class cls, String fieldName) throws NoSuchFieldException {
        if (cls == null) {
            throw new NoSuchFieldException("No class");
        }
        if (fieldName == null) {
            throw new NoSuchFieldException("No field name");
        }

        try {
            return cls.getDeclaredField(fieldName);
        }
        catch (NoSuchFieldException e) {
            return findField(cls.getPackage(), cls.getSuperclass(), fieldName);
        }
    }

    /**
     * <p>Checks if a member is accessible from a given package.</p>
     * <p>
     * Public and protected members are always accessible, private members never,
     * package-private members only from the package of their declaring class.
     * </p>
     *
     * @param pd the package to check
     * @param m  the member to check
     * @return true if the member is accessible from the given package.
     */
    public static boolean isAccessible(Package pd, Member m) {
        if (m == null) {
            return false;
        }

        int mod = m.getModifiers();
        if (Modifier.isPublic(mod)) {
            return true;
        }
        if (Modifier.isProtected(mod)) {
            return true;
        }
        if (Modifier.isPrivate(mod)) {
            return false;
        }
        // A package-private member is checked by calling equals on pd, so pd must be non-null
        // here.
        return pd.equals(m.getDeclaringClass().getPackage());
    }

    /**
     * Null arrays match only each other, and arrays of different lengths never match. In strict
     * mode every pair must be the same class. Otherwise each from type must be assignable from the
     * matching to type, so from {Object.class} accepts to {String.class} but not the reverse.
     */
    public static boolean parameterTypesMatch(Class[] from, Class[] to, boolean strict) {
        if (from == null && to == null) {
            return true;
        }

        if (from == null && to != null) {
            return false;
        }

        if (from != null && to == null) {
            return false;
        }

        if (from.length != to.length) {
            return false;
        }

        if (from.length == 0) {
            return true;
        }

        int idx = 0;
        if (strict) {
            // Both loops have empty bodies. idx stops at the first mismatch, so reaching
            // from.length means every pair passed.
            for (idx = 0; idx < from.length && from[idx].equals(to[idx]); idx++) ;
        } else {
            for (idx = 0; idx < from.length && from[idx].isAssignableFrom(to[idx]); idx++) ;
        }
        if (idx != from.length) {
            return false;
        }

        return true;
    }
}
