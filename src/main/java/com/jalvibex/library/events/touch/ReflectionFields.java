/*
 * Looks up private window-manager and PopupWindow fields by reflection and keeps each resolved
 * Field in a static after the first successful lookup, so later calls skip the search. getViews
 * uses the cached views field to read the window manager's window list. It returns that list as a
 * List whether it is stored as a List or as a View array.
 */
package com.jalvibex.library.events.touch;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every getter throws when the field or class is absent; nothing is cached in that case, so the
 * next call searches again.
 */
public class ReflectionFields {
    private static Field touchInterceptorField;
    private static Field windowManagerGlobalField;
    private static Field viewsField;

    public static Field getWindowManagerGlobalField() throws ClassNotFoundException, NoSuchFieldException {
        if (windowManagerGlobalField == null) {
            Class<?> windowManagerClass = Class.forName("android.view.WindowManagerImpl");
            windowManagerGlobalField = windowManagerClass.getDeclaredField("mGlobal");
            windowManagerGlobalField.setAccessible(true);
        }

        return windowManagerGlobalField;
    }

    public static Field getTouchInterceptorField() throws NoSuchFieldException {
        if (touchInterceptorField == null) {
            touchInterceptorField = PopupWindow.class.getDeclaredField("mTouchInterceptor");
            touchInterceptorField.setAccessible(true);
        }

        return touchInterceptorField;
    }

    /**
     * The field is resolved from the class of the first instance passed in and then reused for
     * every later instance, whatever its class.
     */
    public static Field getViewsField(Object instance) throws NoSuchFieldException {
        if (viewsField == null) {
            Class<?> windowManagerGlobalClass = instance.getClass();
            viewsField = windowManagerGlobalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
        }

        return viewsField;
    }

    public static List<?> getViews(Object instance) throws NoSuchFieldException, IllegalAccessException {
        // A null instance or a field that does not belong to it makes this throw.
        Object viewsObject = ReflectionFields.getViewsField(instance).get(instance);

        if (viewsObject instanceof List) {
            return (List<?>) viewsObject;
        } else if (viewsObject instanceof View[]) {
            // An array is copied into a new ArrayList, so the caller gets a List it can index in
            // both cases.
            View[] viewList = (View[]) viewsObject;
            return new ArrayList<>(Arrays.asList(viewList));
        }

        // Null, or any other stored type, gives null; callers treat that as nothing to inspect.
        return null;
    }
}
