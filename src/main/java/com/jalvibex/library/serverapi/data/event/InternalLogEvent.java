/*
 * A LogEvent that also records a bundle_id string. It serialises by letting LogEvent write
 * timestamp, message and level, then adds "bundle_id". Parsing reuses LogEvent.fillFromJson before
 * reading the extra key. fromJson wraps fromJsonObject for raw JSON text.
 */
package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.util.JalvibexLogger;

import org.json.JSONObject;

public class InternalLogEvent extends LogEvent {

    private static final String sLogTag = InternalLogEvent.class.getSimpleName();

    public String bundle_id;

    public InternalLogEvent() {
        super();
    }

    /**
     * The LogEvent copy constructor copies timestamp, message and level, so only bundle_id is
     * assigned here.
     */
    public InternalLogEvent(InternalLogEvent other) {
        super(other);

        this.bundle_id = other.bundle_id;
    }

    public InternalLogEvent(long timeStamp) {
        super(timeStamp);
    }

    /**
     * Returns this so calls can be chained fluently.
     */
    public InternalLogEvent withBundleId(String bundleId) {

        bundle_id = bundleId;

        return this;
    }

    @Override
    public void fillJsonObject(JSONObject json) {

        super.fillJsonObject(json);

        try {

            json.putOpt("bundle_id", bundle_id);
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", ex);
        }
    }

    public static InternalLogEvent fromJsonObject (final JSONObject json) {

        if (json == null) {

            return null;
        }

        try {

            final InternalLogEvent result = new InternalLogEvent();

            // LogEvent.fillFromJson catches and logs its own errors, so a malformed message or
            // level still yields an event here, only partly filled.
            LogEvent.fillFromJson(json, result);

            if (json.has("bundle_id")) {

                // A null or missing bundle_id stays null, which matches putOpt leaving the key out
                // on the writing side.
                result.bundle_id = json.getString("bundle_id");
            }

            return result;

        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), ex);

            return null;
        }
    }

    @SuppressWarnings("unused")
    public static InternalLogEvent fromJson (final String json) {

        try {

            // JSON text that fails to parse is logged and gives null, which is the same result
            // fromJsonObject returns for bad content.
            return fromJsonObject(new JSONObject(json));
        } catch (final Exception ex) {

            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json, ex);

            return null;
        }
    }
}
