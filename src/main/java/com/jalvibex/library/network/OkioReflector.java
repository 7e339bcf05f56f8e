/*
 * Looks up Okio classes and members by reflection under a package prefix set at construction, so
 * the same code can target whichever package holds those classes. Each getter resolves its class,
 * field or method on first use and caches it in a field, so later calls skip the lookup. Failures
 * surface as ClassNotFoundException, NoSuchFieldException or NoSuchMethodException. The exception
 * is getRequestMethod, which turns a missing method into null. There is no synchronization, so
 * concurrent first calls may each do the lookup.
 */
package com.jalvibex.library.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.MessageFormat;

public class OkioReflector {
    private String packagePrefix;

    public OkioReflector(String prefix) {
        packagePrefix = prefix;
    }

    public Field getBufferedSourceOuterField() throws ClassNotFoundException, NoSuchFieldException {
        if (bufferedSourceOuterField == null) {
            // With prefix "okio" this resolves "okio.RealBufferedSource$1" and reads the field
            // through which that anonymous class refers to its enclosing RealBufferedSource.
            // setAccessible is needed because that field is not public.
            bufferedSourceOuterField = Class
                    .forName(MessageFormat.format("{0}.RealBufferedSource$1", packagePrefix))
                    .getDeclaredField("this$0");
            bufferedSourceOuterField.setAccessible(true);
        }
        return bufferedSourceOuterField;
    }

    public Method getRequestMethod() throws ClassNotFoundException {
        // Once the method is known to be missing, later calls return null at once instead of
        // repeating the lookup.
        if (requestUnsupported) {
            return null;
        }

        try {
            if (requestMethod == null) {
                // A ClassNotFoundException from the class lookup is neither caught nor remembered,
                // so it is thrown again on every call.
                requestMethod = getRealBufferedSourceClass().getMethod("request", long.class);
            }
        } catch (NoSuchMethodException e) {
            requestUnsupported = true;
            return null;
        }

        return requestMethod;
    }

    public Method getBufferMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferMethod == null) {
            // getMethod finds only public methods, inherited ones included.
            bufferMethod = getRealBufferedSourceClass().getMethod("buffer");
        }
        return bufferMethod;
    }

    public Method getRequireMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (requireMethod == null) {
            requireMethod = getRealBufferedSourceClass().getMethod("require", long.class);
        }
        return requireMethod;
    }

    private Class<?> getRealBufferedSourceClass() throws ClassNotFoundException {
        if (realBufferedSourceClass == null) {
            realBufferedSourceClass = Class.forName(MessageFormat.format("{0}.RealBufferedSource", packagePrefix));
        }
        return realBufferedSourceClass;
    }

    private Class<?> getBufferClass() throws ClassNotFoundException {
        if (bufferClass == null) {
            bufferClass = Class.forName(MessageFormat.format("{0}.Buffer", packagePrefix));
        }
        return bufferClass;
    }

    public Method getReadStringMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (readStringMethod == null) {
            readStringMethod = getBufferClass().getMethod("readString", Charset.class);
        }
        return readStringMethod;
    }

    public Method getBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferCloneMethod == null) {
            bufferCloneMethod = getBufferClass().getMethod("clone");
        }
        return bufferCloneMethod;
    }

    public Method getBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (bufferSizeMethod == null) {
            bufferSizeMethod = getBufferClass().getMethod("size");
        }
        return bufferSizeMethod;
    }

    public Method getReadBytesMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (readBytesMethod == null) {
            // Unlike the other lookups this uses getDeclaredMethod with setAccessible, so it also
            // finds a non-public readBytes, but only one declared on OkBuffer itself, not
            // inherited.
            readBytesMethod = getOkBufferClass().getDeclaredMethod("readBytes", long.class);
            readBytesMethod.setAccessible(true);
        }
        return readBytesMethod;
    }

    public Method getOkBufferCloneMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okBufferCloneMethod == null) {
            okBufferCloneMethod = getOkBufferClass().getMethod("clone");
        }
        return okBufferCloneMethod;
    }

    public Method getOkBufferSizeMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (okBufferSizeMethod == null) {
            okBufferSizeMethod = getOkBufferClass().getMethod("size");
        }
        return okBufferSizeMethod;
    }

    /**
     * OkBuffer and Buffer are resolved and cached independently, so a prefix lacking one of them
     * fails only in the getters that use it.
     */
    private Class<?> getOkBufferClass() throws ClassNotFoundException {
        if (okBufferClass == null) {
            okBufferClass = Class.forName(MessageFormat.format("{0}.OkBuffer", packagePrefix));
        }
        return okBufferClass;
    }

    /**
     * Set only when the "request" method is missing; never cleared.
     */
    private boolean requestUnsupported;

    /**
     * This and the cached class and member fields below stay null until their first successful
     * lookup.
     */
    private Field bufferedSourceOuterField;

    private Class<?> realBufferedSourceClass;
    private Method requestMethod;
    private Method bufferMethod;
    private Method requireMethod;

    private Class<?> bufferClass;
    private Method readStringMethod;
    private Method okBufferCloneMethod;
    private Method bufferCloneMethod;
    private Method okBufferSizeMethod;
    private Method bufferSizeMethod;
    private Method readBytesMethod;

    private Class<?> okBufferClass;
}
