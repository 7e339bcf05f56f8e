/*
 * Reads window-related properties of activities: whether an activity is no-history, judged by its
 * launch intent or its manifest entry, and whether its theme is translucent or floating.
 * getThemeInfo and readThemeInfo both load the two attributes in themeAttrs into a TypedArray.
 * They then pass it to buildThemeInfo, which reads the attributes by index and recycles the array.
 */
package com.jalvibex.library.util.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.ActivityThemeInfo;

public class ThemeUtils {
    /**
     * Index 0 is windowIsTranslucent and index 1 is windowIsFloating; buildThemeInfo depends on
     * this order.
     */
    private static final int[] themeAttrs = new int[]{
            android.R.attr.windowIsTranslucent,
            android.R.attr.windowIsFloating
    };

    public static boolean isNoHistory(Activity activity) {
        if (activity == null) {
            return false;
        }

        // The intent flag is checked first, then the manifest flag through PackageManager. An
        // unknown component counts as not no-history.
        if (activity.getIntent() != null && (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            return true;
        }

        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (activityInfo != null && (activityInfo.flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return false;
    }

    public static ActivityThemeInfo getThemeInfo(Activity activity) {
        try {
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            // activityInfo.theme is the theme resource from the manifest entry. An unknown
            // component gives both flags false.
            TypedArray a = activity.obtainStyledAttributes(activityInfo.theme, themeAttrs);

            return buildThemeInfo(a, activity);
        } catch (PackageManager.NameNotFoundException m) {
            return new ActivityThemeInfo(false, false);
        }
    }

    public static ActivityThemeInfo readThemeInfo(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(themeAttrs);

        // The application context resolves any resource references here, since no activity is at
        // hand.
        return buildThemeInfo(a, SessionManager.getInstance().getApplication());
    }

    private static ActivityThemeInfo buildThemeInfo(TypedArray a, Context context) {
        Boolean isTranslucent = TypedArrayUtils.getBooleanOrDefault(context, a, 0, false);
        Boolean isFloating = TypedArrayUtils.getBooleanOrDefault(context, a, 1, false);
        // The array is recycled only after both reads and must not be used afterwards.
        a.recycle();

        return new ActivityThemeInfo(isTranslucent, isFloating);
    }
}
