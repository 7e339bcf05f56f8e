package com.jalvibex.library.encode.mediacodec;

import android.app.Application;
import android.os.Build;

/**
 * Decides whether video can be recorded and finds the optional NDK crash module. No native video
 * library ships: encoding goes through MediaCodec and MediaMuxer, which need Android 4.3.
 */
public class NativeLibraryLoader {
    public static boolean nativeLibrariesLoaded;
    public static boolean ndkLibraryLoaded;

    /**
     * The NDK module (the "jalvibex-android-ndk" artifact) is looked up only when its crash
     * reports are wanted; loading its class loads its native library.
     */
    public static void load(Application application, boolean ndkCrashReport) {
        nativeLibrariesLoaded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

        if (ndkCrashReport) {
            try {
                Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
                ndkLibraryLoaded = true;
            } catch (ClassNotFoundException | LinkageError e) {
                ndkLibraryLoaded = false;
            }
        }
    }
}
