/*
 * Reads the DEBUG, BUILD_TYPE and FLAVOR constants of the host app's BuildConfig class by
 * reflection, once per process, and serves them from static fields. Each getter first calls
 * loadBuildConfig. That method does the lookup under a class lock and then sets loaded, so every
 * later call only takes the lock and returns.
 */
package com.jalvibex.library.util;

import android.content.Context;

public class BuildConfigHelper {

    private static final String logTag = BuildConfigHelper.class.getSimpleName();

    private static volatile Boolean debug;
    private static volatile String buildType;
    private static volatile String flavor;
    private static volatile boolean loaded;

    /**
     * Returns a boxed value, which is null when the BuildConfig class or its DEBUG field could not
     * be read.
     */
    public static Boolean isDebug(Context context) {
        loadBuildConfig(context);
        return debug;
    }

    public static String getBuildType(Context context) {
        loadBuildConfig(context);
        return buildType;
    }

    public static String getFlavor(Context context) {
        loadBuildConfig(context);
        return flavor;
    }

    private static void loadBuildConfig(Context context) {
        synchronized (BuildConfigHelper.class) {
            if (loaded) {
                return;
            }

            String buildConfigClassName = context.getApplicationContext().getPackageName() +
                    ".BuildConfig";

            try {
                Class<?> clazz = Class.forName(buildConfigClassName);

                debug = (boolean) clazz.getDeclaredField("DEBUG").get(clazz);
                buildType = (String) clazz.getDeclaredField("BUILD_TYPE").get(clazz);
                flavor = (String) clazz.getDeclaredField("FLAVOR").get(clazz);
            } catch (ClassNotFoundException e) {
                // ignore it.
            } catch (Exception e) {
                JalvibexLogger.logError(logTag, "AppBuildConfigHelper.debug() method failed", e);
            }

            // Set even after a failure, so a missing class is never looked up again and the
            // getters keep returning null.
            loaded = true;
        }
    }

    private BuildConfigHelper() {
        // do nothing.
    }
}
