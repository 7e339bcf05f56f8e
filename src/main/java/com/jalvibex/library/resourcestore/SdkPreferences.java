/*
 * Gives each piece of SDK state its own preference key with a typed getter and setter, all built
 * on the BasePreferences helpers. Plain flags, numbers and strings are stored directly; objects
 * and lists become JSON text on write and are rebuilt on read by the matching type's parser or
 * creator, and a null object or list deletes its key. clean, inherited from the base class, runs
 * removeAll, which walks keysToRemove. Most writes commit, while the touch counter, screenshot
 * fields, email-requested flag and reporter email use Apply.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.R;
import com.jalvibex.library.crash.CrashBlacklist;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores SDK state under fixed "jalviBex:" and "jalvibex:" keys in the host app's default preferences.
 */
public class SdkPreferences extends BasePreferences {

    private static final String logTag = SdkPreferences.class.getSimpleName();

    /**
     * Prefixes differ in case between keys ("jalviBex:" versus "jalvibex:"); values already saved
     * live under these exact strings, so editing one makes earlier data unreachable.
     */
    private static final String CURRENT_SD_VIDEO_INFO_KEY = "jalviBex:currentVideoInfo";
    private static final String CURRENT_SD_CURRENT_GENERATION_KEY = "jalviBex:currentGeneration";
    private static final String CURRENT_SD_SESSION_KEY = "jalviBex:session";
    private static final String CURRENT_SD_GENERATIONS_TO_SEND_KEY = "jalviBex:generationsToSend";
    private static final String CURRENT_SD_GO_TO_BACKGROUND_TIMESTAMP_KEY = "jalviBex:goToBackgroundTimestamp";
    private static final String SEND_BUNDLE_DIALOG_SHOWN = "jalviBex:isSendBundleDialogShown";
    private static final String CURRENT_APP_ID = "jalviBex:appId";
    private static final String DEVICE_IDENTITY = "jalvibex:deviceIdentity";
    private static final String HAVE_SCREENSHOT_KEY = "jalvibex:haveScreenshot";
    private static final String SCREENSHOT_INDEPENDENT_KEY = "jalvibex:screenshotIndependent";
    private static final String SCREENSHOT_ORIENTATION_KEY = "jalvibex:screenshotOrientation";
    private static final String CURRENT_TOUCH_COUNTER = "jalvibex:touchCounter";
    private static final String CRASH_SIGNATURE_BLACK_LIST = "jalvibex:crashSignatureBlackList";
    private static final String APP_INFO_SAVED_KEY = "jalvibex:isAppInfoFileWritten";
    private static final String EMAIL_FOR_FEEDBACK_REQUESTED_KEY = "jalvibex:isEmailForFeedbackRequested";
    private static final String FEEDBACK_INITIAL_MESSAGES = "jalvibex:feedbackInitialMessages";
    private static final String FEEDBACK_MESSAGE_IDS_TO_MARK_READ = "jalvibex:feedbackMessageIdsToMarkRead";
    private static final String FEEDBACK_GREETING_KEY = "jalvibex:feedbackGreeting";
    private static final String LAST_APP_TOKEN_KEY = "jalvibex:lastAppToken";
    private static final String JALVIBEX_USER_ATTRIBUTES_KEY = "jalviBex:userAttributes";
    private static final String KILL_SDK_LIST_KEY = "jalvibex:killSdkList";
    private static final String LAST_APP_VERSION_KEY = "jalvibex:lastVersion";
    private static final String INTERNAL_LOG_FILE_MAP_KEY = "jalvibex:internalLogFileMap";
    private static final String STOP_METHOD_CALLED_KEY = "jalvibex:stopMethodCalled";
    private static final String FEEDBACK_NO_MESSAGES_KEY = "jalvibex:feedbackNoMessages";
    /**
     * Lists every key constant except STOP_METHOD_CALLED_KEY, so removeAll leaves the stop flag in
     * place; the reporter email key, which comes from a string resource, is not listed either and
     * also survives.
     */
    private static final List<String> keysToRemove;

    static {
        // Filled once when the class loads; removeAll deletes keys in this order.
        keysToRemove = new ArrayList<>();
        keysToRemove.add(CURRENT_SD_SESSION_KEY);
        keysToRemove.add(CURRENT_SD_VIDEO_INFO_KEY);
        keysToRemove.add(CURRENT_SD_CURRENT_GENERATION_KEY);
        keysToRemove.add(CURRENT_SD_GENERATIONS_TO_SEND_KEY);
        keysToRemove.add(CURRENT_SD_GO_TO_BACKGROUND_TIMESTAMP_KEY);
        keysToRemove.add(SEND_BUNDLE_DIALOG_SHOWN);
        keysToRemove.add(CURRENT_APP_ID);
        keysToRemove.add(DEVICE_IDENTITY);
        keysToRemove.add(HAVE_SCREENSHOT_KEY);
        keysToRemove.add(SCREENSHOT_INDEPENDENT_KEY);
        keysToRemove.add(SCREENSHOT_ORIENTATION_KEY);
        keysToRemove.add(CURRENT_TOUCH_COUNTER);
        keysToRemove.add(CRASH_SIGNATURE_BLACK_LIST);
        keysToRemove.add(APP_INFO_SAVED_KEY);
        keysToRemove.add(EMAIL_FOR_FEEDBACK_REQUESTED_KEY);
        keysToRemove.add(FEEDBACK_INITIAL_MESSAGES);
        keysToRemove.add(FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
        keysToRemove.add(FEEDBACK_GREETING_KEY);
        keysToRemove.add(FEEDBACK_NO_MESSAGES_KEY);
        keysToRemove.add(LAST_APP_TOKEN_KEY);
        keysToRemove.add(JALVIBEX_USER_ATTRIBUTES_KEY);
        keysToRemove.add(KILL_SDK_LIST_KEY);
        keysToRemove.add(LAST_APP_VERSION_KEY);
        keysToRemove.add(INTERNAL_LOG_FILE_MAP_KEY);
    }

    private Context appContext;

    public SdkPreferences(Context context) {
        super(context);

        // Keeps the application context, used only to resolve the reporter email key string.
        appContext = context.getApplicationContext();
    }

    @Override
    protected void removeAll() {
        // Each remove commits by itself, so this performs one synchronous write per listed key, 24
        // in all.
        for (String key: keysToRemove) {
            remove(key);
        }
    }

    public void setStopMethodCalled(boolean stopMethodCalled) {
        putBoolean(STOP_METHOD_CALLED_KEY, stopMethodCalled);
    }

    public boolean isStopMethodCalled() {
        return getBoolean(STOP_METHOD_CALLED_KEY, false);
    }

    public void setInternalLogFileMap(Map<String, Integer> internalLogFileMap) {
        // A null map deletes the key; if conversion throws, the error is logged and the previously
        // stored value stays.
        if (internalLogFileMap == null) {
            remove(INTERNAL_LOG_FILE_MAP_KEY);
        } else {
            try {
                JSONObject json = JsonUtils.toJsonObject(internalLogFileMap);
                putString(INTERNAL_LOG_FILE_MAP_KEY, json.toString());
            } catch (JSONException e) {
                JalvibexLogger.logError(logTag, "Failed to convert map to json. ", e);
            }
        }
    }

    public Map<String, Integer> getInternalLogFileMap() {
        // Returns null both when nothing is stored and when the stored text cannot be parsed as a
        // JSON object.
        String json = getString(INTERNAL_LOG_FILE_MAP_KEY);
        if (json == null) {
            return null;
        } else {
            try {
                return JsonUtils.toMap(new JSONObject(json));
            } catch (JSONException e) {
                JalvibexLogger.logError(logTag, "Failed to convert json to map: " + json, e);
            }
        }

        return null;
    }

    public void setLastVersion(String version) {
        putString(LAST_APP_VERSION_KEY, version);
    }

    public String getLastVersion() {
        return getString(LAST_APP_VERSION_KEY);
    }

    public void setFeedbackNoMessages(boolean feedback) {
        putBoolean(FEEDBACK_NO_MESSAGES_KEY, feedback);
    }

    public boolean isFeedbackNoMessages() {
        return getBoolean(FEEDBACK_NO_MESSAGES_KEY, false);
    }

    public void setKillSdkList(List<String> killSdkList) {
        // Stored as a JSON array of strings; null removes the key.
        putStringList(KILL_SDK_LIST_KEY, killSdkList);
    }

    public List<String> getKillSdkList() {
        // Null when unset or when the stored text is not a JSON array.
        return getStringList(KILL_SDK_LIST_KEY);
    }

    public void setLastAppToken(String lastAppToken) {
        putString(LAST_APP_TOKEN_KEY, lastAppToken);
    }

    public String getLastAppToken() {
        return getString(LAST_APP_TOKEN_KEY);
    }

    public void setFeedbackGreeting(String feedbackGreeting) {
        putString(FEEDBACK_GREETING_KEY, feedbackGreeting);
    }

    public String getFeedbackGreeting() {
        return getString(FEEDBACK_GREETING_KEY);
    }

    public void setFeedbackMessageIdsToMarkRead(ArrayList<String> feedbackMessageIdsToMarkRead) {
        // Same string-list encoding as the kill list.
        putStringList(FEEDBACK_MESSAGE_IDS_TO_MARK_READ, feedbackMessageIdsToMarkRead);
    }

    public ArrayList<String> getFeedbackMessageIdsToMarkRead() {
        return getStringList(FEEDBACK_MESSAGE_IDS_TO_MARK_READ);
    }

    public void setEmailForFeedbackRequested(boolean emailForFeedbackRequested) {
        // Uses Apply, so the write may reach disk after this returns.
        putBoolean(EMAIL_FOR_FEEDBACK_REQUESTED_KEY, emailForFeedbackRequested, BasePreferences.SaveType.Apply);
    }

    public boolean isEmailForFeedbackRequested() {
        return getBoolean(EMAIL_FOR_FEEDBACK_REQUESTED_KEY, false);
    }

    public void setAppInfoFileWritten(boolean isAppInfoFileWritten) {
        // Commits synchronously through the putBoolean overload without a SaveType.
        putBoolean(APP_INFO_SAVED_KEY, isAppInfoFileWritten);
    }

    public boolean isAppInfoFileWritten() {
        return getBoolean(APP_INFO_SAVED_KEY, false);
    }

    public void setCrashSignatureBlackList(CrashBlacklist crashSignatureBlackList) {
        putJsonConvertible(CRASH_SIGNATURE_BLACK_LIST, crashSignatureBlackList);
    }

    public CrashBlacklist getCrashSignatureBlackList() {
        // The stored text, null when unset, is handed unchanged to CrashBlacklist.fromJson.
        return CrashBlacklist.fromJson(getString(CRASH_SIGNATURE_BLACK_LIST));
    }

    public int getTouchCounter() {
        // Reads 0 when never set; the setter below uses Apply.
        return getInt(CURRENT_TOUCH_COUNTER);
    }

    public void setTouchCounter(int currentTouchCounter) {
        putInt(CURRENT_TOUCH_COUNTER, currentTouchCounter, BasePreferences.SaveType.Apply);
    }

    public int getScreenshotOrientation() {
        // Reads 0 when never set.
        return getInt(SCREENSHOT_ORIENTATION_KEY);
    }

    public void setScreenshotOrientation(int screenshotOrientation) {
        putInt(SCREENSHOT_ORIENTATION_KEY, screenshotOrientation, BasePreferences.SaveType.Apply);
    }

    public boolean hasScreenshot() {
        return getBoolean(HAVE_SCREENSHOT_KEY, false);
    }

    public void setHaveScreenshot(boolean haveScreenshot) {
        putBoolean(HAVE_SCREENSHOT_KEY, haveScreenshot, BasePreferences.SaveType.Apply);
    }

    public boolean isScreenshotIndependent() {
        return getBoolean(SCREENSHOT_INDEPENDENT_KEY, false);
    }

    public void setScreenshotIndependent(boolean isScreenshotIndependent) {
        putBoolean(SCREENSHOT_INDEPENDENT_KEY, isScreenshotIndependent, BasePreferences.SaveType.Apply);
    }

    public DeviceIdentity getDeviceIdentity() {
        // The stored text, null when absent, goes to DeviceIdentity.fromJsonString.
        return DeviceIdentity.fromJsonString(getString(DEVICE_IDENTITY));
    }

    public void setDeviceIdentity(DeviceIdentity deviceIdentity) {
        // A null identity deletes the key.
        putJsonConvertible(DEVICE_IDENTITY, deviceIdentity);
    }

    public String getAppId() {
        return getString(CURRENT_APP_ID);
    }

    public void setAppId(String appId) {
        putString(CURRENT_APP_ID, appId);
    }

    public void setReporterEmail(String reporterEmail) {
        // The key comes from a string resource rather than a constant and is resolved on each
        // call; the write uses Apply.
        putString(appContext.getString(R.string.jalvibex_reporter_email_key), reporterEmail, BasePreferences.SaveType.Apply);
    }

    public String getReporterEmail() {
        return getString(appContext.getString(R.string.jalvibex_reporter_email_key));
    }

    public void setSendBundleDialogShown(boolean sendBundleDialogShown) {
        putBoolean(SEND_BUNDLE_DIALOG_SHOWN, sendBundleDialogShown);
    }

    public boolean isSendBundleDialogShown(boolean defaultValue) {
        // The caller supplies the value returned when the flag was never stored.
        return getBoolean(SEND_BUNDLE_DIALOG_SHOWN, defaultValue);
    }

    public void setGoToBackgroundTimestamp(long goToBackgroundTimestamp) {
        // putLong always commits.
        putLong(CURRENT_SD_GO_TO_BACKGROUND_TIMESTAMP_KEY, goToBackgroundTimestamp);
    }

    public void clearGoToBackgroundTimestamp() {
        remove(CURRENT_SD_GO_TO_BACKGROUND_TIMESTAMP_KEY);
    }

    public Long getGoToBackgroundTimestamp() {
        // Null when the timestamp was cleared or never set, so a caller can tell that apart from a
        // stored 0.
        return getNullableLong(CURRENT_SD_GO_TO_BACKGROUND_TIMESTAMP_KEY);
    }

    public void setGenerationsToSend(ArrayList<GenerationInfo> generationsToSend) {
        // A null list deletes the key; otherwise the list goes through JsonUtils.toJsonArray and
        // that array's text is stored.
        putJsonConvertibles(CURRENT_SD_GENERATIONS_TO_SEND_KEY, generationsToSend);
    }

    public ArrayList<GenerationInfo> getGenerationsToSend() {
        // Rebuilds the elements with GenerationInfo.FROM_JSON_CREATOR from the stored array text.
        return getJsonConvertibles(CURRENT_SD_GENERATIONS_TO_SEND_KEY, GenerationInfo.FROM_JSON_CREATOR);
    }

    public void setFeedbackInitialMessages(ArrayList<InitialMessage> feedbackInitialMessages) {
        // A null list deletes the key.
        putJsonConvertibles(FEEDBACK_INITIAL_MESSAGES, feedbackInitialMessages);
    }

    public ArrayList<InitialMessage> getFeedbackInitialMessages() {
        return getJsonConvertibles(FEEDBACK_INITIAL_MESSAGES, InitialMessage.FROM_JSON_CREATOR);
    }

    public void setCurrentGeneration(int currentGeneration) {
        // Commit is passed explicitly, giving a synchronous write.
        putInt(CURRENT_SD_CURRENT_GENERATION_KEY, currentGeneration, BasePreferences.SaveType.Commit);
    }

    public int getCurrentGeneration() {
        // Reads 0 when never set.
        return getInt(CURRENT_SD_CURRENT_GENERATION_KEY);
    }

    public void setSession(CreateSessionResponse session) {
        // A null session deletes the key.
        putJsonConvertible(CURRENT_SD_SESSION_KEY, session);
    }

    public CreateSessionResponse getSession() {
        // The stored text, null when unset, goes to CreateSessionResponse.fromJsonString.
        return CreateSessionResponse.fromJsonString(getString(CURRENT_SD_SESSION_KEY));
    }

    public void setCurrentVideoInfo(CompositeVideoInfo currentVideoInfo) {
        putJsonConvertible(CURRENT_SD_VIDEO_INFO_KEY, currentVideoInfo);
    }

    public CompositeVideoInfo getCurrentVideoInfo() {
        return CompositeVideoInfo.fromJsonString(getString(CURRENT_SD_VIDEO_INFO_KEY));
    }

    public void setUserAttributes(JSONObject attributes) {
        // Null deletes the key; otherwise the text from JsonUtils.toJsonString is stored.
        if (attributes == null) {
            remove(JALVIBEX_USER_ATTRIBUTES_KEY);
        } else {
            String jsonString = JsonUtils.toJsonString(attributes);
            putString(JALVIBEX_USER_ATTRIBUTES_KEY, jsonString);
        }
    }

    public JSONObject getUserAttributes() {
        String jsonString = getString(JALVIBEX_USER_ATTRIBUTES_KEY);
        // Returns null for a missing or empty string and for text that fails to parse; any
        // exception is swallowed without logging, unlike in getInternalLogFileMap.
        if (StringUtils.isNullOrEmpty(jsonString)) {
            return null;
        }
        try {
            return new JSONObject(jsonString);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void clearUserAttributes() {
        // Same effect as setUserAttributes(null).
        remove(JALVIBEX_USER_ATTRIBUTES_KEY);
    }
}
