package com.jalvibex.library.util;

import android.content.Context;
import android.os.Build;

/**
 * An instant app runs restricted: no external storage, battery receiver, notification or native
 * calls. All the checks below mean "running as an instant app".
 */
public final class AppStateUtils {
    private AppStateUtils() {
    }

    public static boolean isInstantApp(Context context) {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().isInstantApp();
    }

    public static boolean isNotificationSuppressed(Context context) {
        return isInstantApp(context);
    }

    public static boolean isRestricted(Context context) {
        return isInstantApp(context);
    }

    public static boolean isRestrictedDevice(Context context) {
        return isInstantApp(context);
    }

    public static boolean isRestrictedEnvironment(Context context) {
        return isInstantApp(context);
    }

    public static boolean isUnsupported(Context context) {
        return isInstantApp(context);
    }
}
