/*
 * Looks up hidden View, ViewOverlay and RippleDrawable members by reflection and caches each one,
 * made accessible, in a static field. Each getter resolves its member on the first call and
 * returns the cached object afterwards. A missing member is thrown to the caller, and because the
 * field stays null the lookup is tried again on the next call. The clip-drawable field works
 * differently: getClipDrawableField() tries the lookup only once, logs a failure, and from then on
 * returns the cached field or null.
 */
package com.jalvibex.library.capture;

import android.graphics.Canvas;
import android.graphics.drawable.RippleDrawable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewOverlay;

import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Cached reflective accessors for hidden view and drawable members.
 */
class ViewReflection {

    private static final String logTag = ViewReflection.class.getSimpleName();

    /**
     * Each cache stays null until a lookup succeeds, and is never reset afterwards.
     */
    private static Field privateFlagsField;
    private static Method dispatchDrawMethod;
    private static Method drawBackgroundMethod;
    private static Method overlayIsEmptyMethod;
    private static Method overlayViewMethod;

    // API 21
    private static Field rippleField;
    private static Field rippleBackgroundField;
    private static Field rippleActiveField;
    private static Field rippleBackgroundActiveField;
    private static Field rippleExitingCountField;
    /**
     * Set once a clip-field lookup has been attempted, whether or not it found the field.
     */
    private static boolean clipFieldInitialized;
    private static Field clipDrawableField;

    static Field getPrivateFlagsField() throws NoSuchFieldException {
        if (privateFlagsField == null) {
            privateFlagsField = View.class.getDeclaredField("mPrivateFlags");
            privateFlagsField.setAccessible(true);
        }
        return privateFlagsField;
    }

    static Method getDispatchDrawMethod() throws NoSuchMethodException {
        if (dispatchDrawMethod == null) {
            // getDeclaredMethod searches only View itself. Invoking the result on a subclass
            // instance still dispatches to that subclass's override.
            dispatchDrawMethod = View.class.getDeclaredMethod("dispatchDraw", Canvas.class);
            dispatchDrawMethod.setAccessible(true);
        }

        return dispatchDrawMethod;
    }

    static Method getDrawBackgroundMethod() throws NoSuchMethodException {
        if (drawBackgroundMethod == null) {
            drawBackgroundMethod = View.class.getDeclaredMethod("drawBackground", Canvas.class);
            drawBackgroundMethod.setAccessible(true);
        }
        return drawBackgroundMethod;
    }

    /**
     * ViewOverlay exists from API 18, so calling this on older versions fails.
     */
    @RequiresApi(api = 18)
    static Method getOverlayIsEmptyMethod() throws NoSuchMethodException {
        if (overlayIsEmptyMethod == null) {
            overlayIsEmptyMethod = ViewOverlay.class.getDeclaredMethod("isEmpty");
            overlayIsEmptyMethod.setAccessible(true);
        }
        return overlayIsEmptyMethod;
    }

    @RequiresApi(api = 18)
    static Method getOverlayViewMethod() throws NoSuchMethodException {
        if (overlayViewMethod == null) {
            overlayViewMethod = ViewOverlay.class.getDeclaredMethod("getOverlayView");
            overlayViewMethod.setAccessible(true);
        }

        return overlayViewMethod;
    }

    /**
     * RippleDrawable exists from API 21; the ripple getters below share this requirement.
     */
    @RequiresApi(api = 21)
    static Field getRippleField() throws NoSuchFieldException {
        if (rippleField == null) {
            rippleField = RippleDrawable.class.getDeclaredField("mRipple");
            rippleField.setAccessible(true);
        }

        return rippleField;
    }

    @RequiresApi(api = 21)
    static Field getRippleBackgroundField() throws NoSuchFieldException {
        if (rippleBackgroundField == null) {
            rippleBackgroundField = RippleDrawable.class.getDeclaredField("mBackground");
            rippleBackgroundField.setAccessible(true);
        }

        return rippleBackgroundField;
    }

    @RequiresApi(api = 21)
    static Field getRippleActiveField() throws NoSuchFieldException {
        if (rippleActiveField == null) {
            rippleActiveField = RippleDrawable.class.getDeclaredField("mRippleActive");
            rippleActiveField.setAccessible(true);
        }

        return rippleActiveField;
    }

    @RequiresApi(api = 21)
    static Field getRippleBackgroundActiveField() throws NoSuchFieldException {
        if (rippleBackgroundActiveField == null) {
            rippleBackgroundActiveField = RippleDrawable.class.getDeclaredField("mBackgroundActive");
            rippleBackgroundActiveField.setAccessible(true);
        }

        return rippleBackgroundActiveField;
    }

    @RequiresApi(api = 21)
    static Field getRippleExitingCountField() throws NoSuchFieldException {
        if (rippleExitingCountField == null) {
            rippleExitingCountField = RippleDrawable.class.getDeclaredField("mExitingRipplesCount");
            rippleExitingCountField.setAccessible(true);
        }

        return rippleExitingCountField;
    }

    /**
     * The flag is set even after a failure, so a missing field is looked up and logged only once,
     * and later calls return null. The clipClass of the first call decides the result for every
     * later call.
     */
    public static Field getClipDrawableField(Class clipClass) {
        if (!clipFieldInitialized) {
            try {
                findClipDrawableField(clipClass);
            } catch (NoSuchFieldException e) {
                JalvibexLogger.logError(logTag, "Failed to initialize sClipDrawableWrappedDrawableField", e);
            }

            clipFieldInitialized = true;
        }

        return clipDrawableField;
    }

    /**
     * Unlike getClipDrawableField(), this throws NoSuchFieldException to the caller and leaves
     * clipFieldInitialized unchanged. Once a field is cached, clipClass is ignored.
     */
    public static Field findClipDrawableField(Class clipClass) throws NoSuchFieldException {
        if (clipDrawableField == null) {
            clipDrawableField = Reflection.findField(clipClass.getPackage(), clipClass, "mDrawable");
            clipDrawableField.setAccessible(true);
        }

        return clipDrawableField;
    }
}
