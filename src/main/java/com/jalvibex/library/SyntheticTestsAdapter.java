/*
 * Static hooks that synthetic tests use to swap SessionManager's device-info provider, ready
 * callback and test settings, to log warnings, and to call Jalvibex.finishSend(false, null).
 */
package com.jalvibex.library;

import com.jalvibex.library.data.JalvibexEnvironmentTestSettings;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.DeviceInfoProvider;

public class SyntheticTestsAdapter {

    /**
     * Each setter changes the shared SessionManager instance, so it affects every later caller
     * until it is replaced.
     */
    public static void setDeviceInfoProvider(DeviceInfoProvider infoProvider) {
        SessionManager.getInstance().setDeviceInfo(infoProvider);
    }

    public static void setJalvibexEnvironmentListener(SessionManager.Callback listener) {
        SessionManager.getInstance().setReadyCallback(listener);
    }

    public static void logWarn(String tag, String message) {
        JalvibexLogger.logWarning(tag, message);
    }

    public static void removeCurrentGeneration() {
        Jalvibex.finishSend(false, null);
    }

    public static void setJalvibexEnvironmentTestSettings(JalvibexEnvironmentTestSettings settings) {
        SessionManager.getInstance().setTestSettings(settings);
    }

    private SyntheticTestsAdapter() {
        // private constructor
    }
}
