/*
 * Records one numbered generation's progress through a fixed sequence of stages, together with a
 * server response, two error counters and a storage type. It converts to and from JSON. Instances
 * start at SaveData through the id constructor, can be copied field by field, and are sorted by
 * Generation through GenerationComparator. Enums are stored in JSON by constant name, and
 * FROM_JSON_CREATOR exposes fromJsonObject through the JsonCreator interface.
 */
package com.jalvibex.library.data;

import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.c.JsonCreator;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.MathUtils;

import java.util.Comparator;

import org.json.JSONObject;

public class GenerationInfo implements JsonSerializable {
    private static final String sLogTag = GenerationInfo.class.getSimpleName();

    /**
     * Stages in the order they happen; isSendingFinished compares ordinals, so adding or
     * reordering constants changes which states count as finished.
     */
    public enum State {
        SaveData,
        FormBundle,
        CreateIssue,
        UploadBundle,
        Cleanup,
        Complete;

        /**
         * True for Cleanup and Complete, false for the four earlier states; a null state throws on
         * ordinal().
         */
        public static boolean isSendingFinished(State state) {
            return state.ordinal() >= State.Cleanup.ordinal();
        }
    }

    /**
     * Orders by Generation alone, so two entries with the same number compare as equal regardless
     * of their other fields.
     */
    public static final Comparator<GenerationInfo> GenerationComparator = new Comparator<GenerationInfo>() {
        @Override
        public int compare(GenerationInfo i1, GenerationInfo i2) {
            return MathUtils.compare(i1.Generation, i2.Generation);
        }
    };

    public int Generation;

    public State BundleState;

    public CreateIssueResponse CreateIssueResponse;

    public boolean NotifyServerOnBundleUploadError;

    public int SendErrorCount;

    public int FormBundleErrorCount;

    public StorageType StorageType;


    /**
     * Fields are assigned directly, so the copy shares the same CreateIssueResponse object as
     * source.
     */
    public GenerationInfo(GenerationInfo source) {
        this.Generation = source.Generation;
        this.BundleState = source.BundleState;
        this.CreateIssueResponse = source.CreateIssueResponse;
        this.NotifyServerOnBundleUploadError = source.NotifyServerOnBundleUploadError;
        this.SendErrorCount = source.SendErrorCount;
        this.FormBundleErrorCount = source.FormBundleErrorCount;
        this.StorageType = source.StorageType;
    }

    /**
     * New generations begin at SaveData with both counters at zero, no response and
     * NotifyServerOnBundleUploadError false.
     */
    public GenerationInfo(int generationId, StorageType storageType) {
        this.Generation = generationId;
        this.BundleState = State.SaveData;
        this.StorageType = storageType;
    }

    /**
     * Leaves BundleState and StorageType null; fromJsonObject starts from this.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public GenerationInfo() { }

    /**
     * An exception part-way is logged and the object built so far is returned.
     */
    @Override
    public JSONObject toJsonObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("Generation", this.Generation);
            if (this.BundleState != null) {
                object.put("BundleState", this.BundleState.name());
            }
            if (this.CreateIssueResponse != null) {
                object.put("CreateIssueResponse", this.CreateIssueResponse.toJsonObject());
            }
            object.put("NotifyServerOnBundleUploadError", this.NotifyServerOnBundleUploadError);
            object.put("SendErrorCount", this.SendErrorCount);
            object.put("FormBundleErrorCount", this.FormBundleErrorCount);
            if (this.StorageType != null) {
                object.put("StorageType", this.StorageType.name());
            }
        }
        catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return object;
    }

    /**
     * Keys absent from the JSON keep their defaults. An unknown BundleState name makes valueOf
     * throw, and the outer catch turns that into a null result. An unknown StorageType name is
     * caught locally and logged; StorageType stays null while the rest of the info is kept.
     */
    public static GenerationInfo fromJsonObject(JSONObject object) {
        if (object == null) {
            return null;
        }
        try {
            GenerationInfo info = new GenerationInfo();
            if (object.has("Generation")) {
                info.Generation = object.getInt("Generation");
            }
            if (object.has("BundleState")) {
                info.BundleState = State.valueOf(object.getString("BundleState"));
            }
            if (object.has("CreateIssueResponse")) {
                // Fully qualified because inside this class the simple name would resolve to the
                // CreateIssueResponse field, which obscures the type.
                info.CreateIssueResponse = com.jalvibex.library.serverapi.data.CreateIssueResponse.fromJsonObject(object.getJSONObject("CreateIssueResponse"));
            }
            if (object.has("NotifyServerOnBundleUploadError")) {
                info.NotifyServerOnBundleUploadError = object.getBoolean("NotifyServerOnBundleUploadError");
            }
            if (object.has("SendErrorCount")) {
                info.SendErrorCount = object.getInt("SendErrorCount");
            }
            if (object.has("FormBundleErrorCount")) {
                info.FormBundleErrorCount = object.getInt("FormBundleErrorCount");
            }
            if (object.has("StorageType")) {
                try {
                    // Fully qualified for the same reason: the StorageType field would otherwise
                    // obscure the enum type.
                    info.StorageType = com.jalvibex.library.data.StorageType.valueOf(object.getString("StorageType"));
                } catch(IllegalArgumentException e) {
                    JalvibexLogger.logError(sLogTag, "Failed to parse json StorageType field for: " + object.toString(), e);
                }
            }
            return info;
        }
        catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + object.toString(), e);
        }
        return null;
    }

    public static final JsonCreator<GenerationInfo> FROM_JSON_CREATOR = new JsonCreator<GenerationInfo>() {
        @Override
        public GenerationInfo create(JSONObject object) {
            return fromJsonObject(object);
        }
    };
}
