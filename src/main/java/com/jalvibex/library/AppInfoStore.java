/*
 * Keeps an app ID and an encoded reporter email in the session store and mirrors them into a JSON
 * file in the media store's external directory, but only while WRITE_EXTERNAL_STORAGE is granted
 * and that directory is known. ensureAppInfo fills a missing ID from the file or generates one.
 * loadAppInfo reconciles the stored ID with the file until the store's app-info-file-written flag
 * is set, and that flag is set after each successful read or write. storeAppInfo rewrites the file
 * with the current ID and email. The device identity is kept beside the ID so that
 * isDeviceIdentityChanged can tell when the same ID shows up on a different device.
 */
package com.jalvibex.library;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.data.AppInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

class AppInfoStore {

    private static final String sLogTag = AppInfoStore.class.getSimpleName();

    /**
     * With no app ID this returns false. With no stored identity it stores the current one and
     * returns false. Otherwise it compares a freshly computed identity with the stored one, and it
     * does not overwrite the stored one when they differ.
     */
    static boolean isDeviceIdentityChanged(SessionManager sm) {
        if (isAppIdMissing(sm.getSessionStore())) {
            return false;
        }

        DeviceIdentity currentDeviceIdentity = sm.getSessionStore().getDeviceIdentity();

        if (currentDeviceIdentity == null) {
            // No stored device identity yet. Just updating device identity
            // property and returning.
            updateDeviceIdentity(sm);

            return false;
        }

        DeviceIdentity deviceIdentity = sm.getDeviceInfo().getDeviceIdentity(sm.getApplication());

        return !ObjectUtils.equals(deviceIdentity, currentDeviceIdentity);
    }

    /**
     * Clearing the ID first forces ensureAppInfo down its missing-ID path, so the ID is re-read
     * from the file or regenerated, and the device identity is refreshed.
     */
    static void resetAppId(SessionManager sessionManager) {
        sessionManager.getSessionStore().setAppId(null);

        ensureAppInfo(sessionManager);
    }

    static boolean isAppIdMissing(SdkPreferences preferences) {
        return preferences.getAppId() == null;
    }

    /**
     * Returns true only when the file holds a non-empty ID that differs from the stored one; the
     * ID and decoded email are then adopted from the file.
     */
    static boolean loadAppInfo(SessionManager sessionManager) {
        boolean wasReloaded = false;

        // Once the flag is set, or without the permission, nothing is read or written.
        if (sessionManager.getSessionStore().isAppInfoFileWritten() ||
                !RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            return wasReloaded;
        }

        File file = getAppInfoFile(sessionManager);

        if (file == null) {
            return wasReloaded;
        }

        String previousAppId = sessionManager.getSessionStore().getAppId();

        if (file.exists()) {
            String jsonString = null;

            try {
                jsonString = FileUtils.readFileToString(file, "UTF-8");
            } catch (Exception e) {
                JalvibexLogger.logError(sLogTag, "Failed to read app info from file", e);
            }

            // A failed read leaves the flag unset, so the next call tries again.
            if (jsonString == null) {
                return wasReloaded;
            }

            AppInfo appInfo = AppInfo.fromJsonString(jsonString);

            // A file with no usable ID is overwritten with the stored ID, which may be null, and
            // the current email.
            if (appInfo == null || StringUtils.isNullOrEmpty(appInfo.AppId)) {
                writeAppInfo(sessionManager, file, previousAppId);
            } else if (!ObjectUtils.equals(previousAppId, appInfo.AppId)) {
                wasReloaded = true;

                sessionManager.getSessionStore().setAppId(appInfo.AppId);
                sessionManager.getSessionStore().setReporterEmail(decodeText(appInfo.Email));
            }

            // The flag is set even when the file's ID matches the stored one, so later calls skip
            // the file.
            sessionManager.getSessionStore().setAppInfoFileWritten(true);
        } else {
            writeAppInfo(sessionManager, file, previousAppId);
        }

        return wasReloaded;
    }

    /**
     * Does nothing when an ID is already stored; the device identity is updated only after a
     * missing ID has been filled.
     */
    static void ensureAppInfo(SessionManager sessionManager) {
        if (!isAppIdMissing(sessionManager.getSessionStore())) {
            // App ID is already known.
            return;
        }

        File file = getAppInfoFile(sessionManager);

        // Without a file location or the permission, the generated ID lives only in the session
        // store and no file is written.
        if (file == null || !RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Generating App ID instead of reading it from a file.

            sessionManager.getSessionStore().setAppId(generateDeviceId(sessionManager.getApplication()));
        } else if (file.exists()) {
            // An unreadable file or one holding an empty ID is replaced by a freshly generated ID.
            if (!readAppInfoFile(sessionManager, file)) {
                generateAppId(sessionManager, file);
            }
        } else {
            generateAppId(sessionManager, file);
        }

        updateDeviceIdentity(sessionManager);
    }

    /**
     * A null or empty email encodes to null, so the file then holds no email.
     */
    static void storeAppInfo(SessionManager sessionManager, String email) {
        if (!RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        File file = getAppInfoFile(sessionManager);

        if (file == null) {
            return;
        }

        AppInfo appInfo = new AppInfo()
                .withAppId(sessionManager.getSessionStore().getAppId())
                .withEmail(encodeText(email));

        writeAppInfoFile(sessionManager, file, appInfo);
    }

    private static void writeAppInfo(SessionManager sessionManager, File file, String oldAppId) {
        AppInfo appInfo = new AppInfo()
                .withAppId(oldAppId)
                .withEmail(encodeText(sessionManager.getReporterEmail()));

        writeAppInfoFile(sessionManager, file, appInfo);
    }

    /**
     * Returns null when the media store has no external directory, and every caller treats that as
     * "skip the file".
     */
    private static File getAppInfoFile(SessionManager sessionManager) {
        String mediaStorePath = sessionManager.getMediaStore().getJalvibexExternalDirectory();

        if (mediaStorePath == null) {
            // Don't try to store app info on external storage.
            return null;
        }

        // The directory is shared by all apps and outlives a reinstall, so the file is named
        // after the package.
        return new File(mediaStorePath, sessionManager.getApplication().getPackageName() + ".json");
    }

    /**
     * Any exception while reading or parsing is logged and reported as false, so the caller falls
     * back to generateAppId.
     */
    private static boolean readAppInfoFile(SessionManager sessionManager, File file) {
        try {
            String jsonString = FileUtils.readFileToString(file, "UTF-8");
            AppInfo appInfo = AppInfo.fromJsonString(jsonString);

            if (StringUtils.isNullOrEmpty(appInfo.AppId)) {
                JalvibexLogger.logError(sLogTag, "App id, read from file, is an empty string", null);

                return false;
            }

            sessionManager.getSessionStore().setAppId(appInfo.AppId);
            sessionManager.getSessionStore().setReporterEmail(decodeText(appInfo.Email));
            sessionManager.getSessionStore().setAppInfoFileWritten(true);

            return true;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to read app info from file", e);

            return false;
        }
    }

    /**
     * The file written here carries the ID but no email.
     */
    private static void generateAppId(SessionManager sessionManager, File file) {
        String appId = generateDeviceId(sessionManager.getApplication());

        sessionManager.getSessionStore().setAppId(appId);

        writeAppInfoFile(sessionManager, file, new AppInfo().withAppId(appId));
    }

    /**
     * The written flag is set only after the write succeeds; an IOException is only logged, so
     * loadAppInfo will try the file again.
     */
    private static void writeAppInfoFile(SessionManager sessionManager, File file, AppInfo appInfo) {
        String jsonString = JsonUtils.toJsonString(appInfo.toJsonObject());

        try {
            FileUtils.writeStringToFile(file, jsonString, Charset.forName("UTF-8"));
            sessionManager.getSessionStore().setAppInfoFileWritten(true);
        } catch (IOException e) {
            JalvibexLogger.logError(sLogTag, "Failed to store app info to file", e);
        }
    }

    /**
     * Reverses the UTF-8 bytes, then increments bytes at indexes below 0x7E; decodeText undoes
     * both steps in reverse order. Null or empty text gives null.
     */
    static byte[] encodeText(String text) {
        if (StringUtils.isNullOrEmpty(text)) {
            return null;
        }

        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));

        reverseBytes(bytes);

        // Example: "ab" is 0x61 0x62, reversed to 0x62 0x61, then incremented to 0x63 0x62. Bytes
        // from index 126 on stay as they are, and an increment past 0x7F wraps in the byte type,
        // which the decrement in decodeText undoes.
        for (int i = 0; i < bytes.length; ++i) {
            if (i < 0x7E) {
                ++bytes[i];
            }
        }

        return bytes;
    }

    /**
     * Swaps in place from both ends; in an odd-length array the middle byte stays put.
     */
    private static void reverseBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length / 2; i++) {
            // swap the values at the given indexes
            byte temp = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = temp;
        }
    }

    private static void updateDeviceIdentity(SessionManager sessionManager) {
        DeviceIdentity deviceIdentity = sessionManager.getDeviceInfo().getDeviceIdentity(sessionManager.getApplication());

        sessionManager.getSessionStore().setDeviceIdentity(deviceIdentity);
    }

    /**
     * Works on the caller's array in place, so the array no longer holds the encoded form
     * afterwards. Example: 0x63 0x62 is decremented to 0x62 0x61, then reversed to 0x61 0x62,
     * which is "ab".
     */
    static String decodeText(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        for (int i = 0; i < bytes.length; ++i) {
            if (i < 0x7E) {
                --bytes[i];
            }
        }

        reverseBytes(bytes);

        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * When a usable ANDROID_ID and model exist, the ID is a name-based UUID of "MODEL_androidId",
     * so it stays the same on that device across reinstalls. Otherwise it is random.
     */
    private static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null or empty ID, or either of the two listed constant values, counts as unavailable.
        boolean androidIdNotAvailable = StringUtils.isNullOrEmpty(androidId)
                || "9774d56d682e549c".equals(androidId)
                || "0000000000000000".equals(androidId);

        boolean modelNameNotAvailable = StringUtils.isNullOrEmpty(Build.MODEL);

        if (androidIdNotAvailable || modelNameNotAvailable) {
            return UUID.randomUUID().toString();
        }

        // getBytes() uses the platform default charset, so the result depends on that charset for
        // non-ASCII model names.
        return UUID.nameUUIDFromBytes((Build.MODEL + "_" + androidId).getBytes()).toString();
    }

    private AppInfoStore() {
        // static.
    }
}
