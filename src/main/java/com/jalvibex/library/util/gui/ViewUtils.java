/*
 * Gathers view and window helpers: version-guarded wrappers for APIs from later Android releases,
 * pixel conversion, null-tolerant text access, activity liveness, soft-keyboard detection and path
 * drawing. Three methods reach framework objects by reflection. hasAppWindowFocus scans the root
 * views held by the window manager, getContext finds the window that owns a view, and
 * getDecorViewWinFrame reads the frame rectangle of a decor view's root. In these three,
 * WindowFieldCache and ReflectionFields supply the Field objects, and any exception yields null or
 * false.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.events.touch.ReflectionFields;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.Reflection;
import com.jalvibex.library.view.PathData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ViewUtils {
    public static final int X_LOCATION_INDEX = 0;
    public static final int Y_LOCATION_INDEX = 1;

    private static final String sLogTag = ViewUtils.class.getSimpleName();

    public static void setImageViewAlpha(ImageView imageView, int alpha) {
        // setImageAlpha exists from API 16; older releases have only setAlpha(int). Both take 0 to
        // 255.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    public static int dipsToPixels(Context context, float dips) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dips at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5 px rather than a truncated 4.
        return (int) (dips * metrics.density + 0.5f);
    }

    public static void setText(TextView view, String text) {
        if (null != view) {
            view.setText(text);
        }
    }

    public static String getText(TextView view) {
        // Gives null for a null view or null text; otherwise the CharSequence is returned as a
        // plain String.
        if (null == view || view.getText() == null) {
            return null;
        }

        return view.getText().toString();
    }

    public static boolean canBeUsed(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (activity.isFinishing()) {
            return false;
        }

        // isDestroyed exists only from API 17. On older releases, an activity that is destroyed
        // but not finishing still counts as usable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return false;
            }
        }

        return true;
    }

    public static boolean isSoftKeyboardShown(DisplayMetrics displayMetrics, Rect decorViewWinFrame) {
        final float softKeyboardHeightThreshold = 0.1F;
        // A keyboard is assumed when the window frame is shorter than the screen by more than 10%
        // of the screen height. Example: with a 2000 px screen, a 1700 px frame leaves a gap of
        // 300, which is over 200, so the result is true; a 1850 px frame leaves 150, so false.
        return (displayMetrics.heightPixels - decorViewWinFrame.height())
                > (displayMetrics.heightPixels * softKeyboardHeightThreshold);
    }

    public static boolean hasAppWindowFocus(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        try {
            // The window manager's global object is read through a field supplied by
            // ReflectionFields, and then its list of root views is fetched.
            Object windowManagerGlobal = ReflectionFields.getWindowManagerGlobalField()
                    .get(windowManager);
            if (windowManagerGlobal == null) {
                return false;
            }

            List<?> viewRoots = ReflectionFields.getViews(windowManagerGlobal);
            if (viewRoots == null) {
                return false;
            }

            // The loop iterates over a copy, so changes to the live list cannot disturb it.
            List<Object> rootsCopy = new ArrayList<>(viewRoots);
            for (int i = 0; i < rootsCopy.size(); ++i) {
                // Only View entries are checked, and the method returns true as soon as any root
                // view has window focus.
                if (rootsCopy.get(i) instanceof View) {
                    if (((View) rootsCopy.get(i)).hasWindowFocus()) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "hasAppWindowFocus() method failed", e);
            return false;
        }
    }

    /**
     * Shared no-op listener; the one instance can be set on any number of views.
     */
    public static final View.OnClickListener sEmptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public static void drawPath(Path path, ArrayList<PointF> rawPath, Canvas canvas, Paint paint) {
        // A path holding only a starting point has no segments to stroke, so a single point is
        // drawn with drawPoint instead.
        if (rawPath.size() == 1) {
            canvas.drawPoint(rawPath.get(0).x, rawPath.get(0).y, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The same single-point rule applies to PathData, whose point and path are fetched for the
     * given imageWidth.
     */
    public static void drawPath(PathData pathData, int imageWidth, Canvas canvas, Paint paint) {
        if (pathData.points.size() == 1) {
            PointF point = pathData.getPointAt(0, imageWidth);
            canvas.drawPoint(point.x, point.y, paint);
        } else {
            canvas.drawPath(pathData.getPathAt(imageWidth), paint);
        }
    }

    /**
     * isLaidOut exists from API 19; below that, the caller's defaultValue is returned.
     */
    public static boolean isLaidOutSafe(@NonNull View view, boolean defaultValue) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isLaidOut();
        }

        return defaultValue;
    }

    public static boolean isAttachedToWindowSafe(@NonNull View view) {
        // isAttachedToWindow is likewise used only from API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return view.isAttachedToWindow();
        }
        // We can not verify properly but ok
        return true;
    }

    public static boolean hasSolidBackground(View view, boolean defaultValue) {
        final Drawable background = view.getBackground();
        // Only a ColorDrawable with alpha 255 counts as solid. Any other background, including
        // none, gives defaultValue.
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background)
                    .getAlpha() == 255;
        }

        return defaultValue;
    }

    public static Context getContext(View view) {
        // The view's context is returned as-is when it is an Activity, or a ContextThemeWrapper
        // whose base context is an Activity. Otherwise the owning Window's context is fetched by
        // reflection, and null is returned if that fails.
        if (view.getContext() instanceof Activity) {
            return view.getContext();
        } else if (view.getContext() instanceof ContextThemeWrapper) {
            ContextThemeWrapper context = (ContextThemeWrapper) view.getContext();
            if (context.getBaseContext() instanceof Activity) {
                return context;
            }
        }

        try {
            // For a DecorView this reads its window field. For any other view it reads the
            // enclosing-instance field, which holds a Window only when the view is an inner class
            // of one. A value that is not a Window gives null.
            Object window = WindowFieldCache.getWindowField(view).get(view);

            if (!(window instanceof Window)) {
                return null;
            }

            return ((Window) window).getContext();
        } catch (Exception e) {
            return null;
        }
    }

    public static Rect getDecorViewWinFrame(View decorView) {
        final ViewParent parent = decorView.getParent();
        // Only a parent whose class is ViewRootImpl has the frame field; any other parent, or
        // none, gives null.
        if (parent == null || !WindowFieldCache.isViewRootImpl(parent.getClass())) {
            return null;
        }

        try {
            // The returned Rect is the object held by the root, not a copy, so changing it changes
            // that object.
            Object winFrame = WindowFieldCache.getWinFrameField().get(parent);
            if (!(winFrame instanceof Rect)) {
                return null;
            }

            return (Rect) winFrame;
        } catch (Exception e) {
            return null;
        }
    }

    private ViewUtils() {
    }

    private static class WindowFieldCache {
        /**
         * Keyed by view class name. Each entry holds either the DecorView window field or the
         * enclosing-instance field.
         */
        private static final HashMap<String, Field> fieldCache = new HashMap<>();
        private static Class viewRootImplClass;
        private static Field winFrameField;

        static boolean isViewRootImpl(Class c) {
            return "android.view.ViewRootImpl".equals(c.getName());
        }

        static Field getWindowField(View view) throws ClassNotFoundException, NoSuchFieldException {
            String clazzName = view.getClass().getName();
            Field f = fieldCache.get(clazzName);
            if (null == f) {
                // DecorView is recognised by its class name.
                if ("com.android.internal.policy.DecorView".equals(clazzName)) {
                    // DecorView
                    f = getDecorViewWindowField(view);
                } else {
                    // Inner class view: the enclosing instance is the window
                    f = Reflection.getOuterThisField(view);
                }

                // A failed lookup throws before this put, so nothing is cached for it and the next
                // call tries again.
                fieldCache.put(clazzName, f);
            }

            return f;
        }

        private static Field getDecorViewWindowField(View view) throws ClassNotFoundException, NoSuchFieldException {
            Field f;
            Class clazz = view.getClass();
            f = clazz.getDeclaredField("mWindow");
            f.setAccessible(true);
            return f;
        }

        static Class getViewRootImplClass() throws ClassNotFoundException {
            if (viewRootImplClass == null) {
                // The class is resolved once and then kept in a static field.
                viewRootImplClass = Class.forName("android.view.ViewRootImpl");
            }

            return viewRootImplClass;
        }

        static Field getWinFrameField() throws ClassNotFoundException, NoSuchFieldException {
            if (winFrameField == null) {
                // Resolved once and made accessible, since mWinFrame is not public; later calls
                // reuse the cached Field.
                winFrameField = getViewRootImplClass().getDeclaredField("mWinFrame");
                winFrameField.setAccessible(true);
            }

            return winFrameField;
        }
    }
}
