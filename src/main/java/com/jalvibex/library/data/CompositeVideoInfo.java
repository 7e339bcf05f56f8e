/*
 * Collects VideoInfoItem values keyed by fragment name, together with a bundle id and a screen
 * density, and converts the set to and from JSON. The map is concurrent, so put, get and remove
 * may run on separate threads without outside locking. The copy constructor, fromJsonString and
 * fromJsonObject create new instances, and toJsonObject writes the same keys that fromJsonObject
 * reads. clear starts a fresh bundle by emptying the map and giving it a new id.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CompositeVideoInfo implements JsonSerializable, Serializable {
    private String mBundleId;
    private Float mScreenDensity;
    /**
     * Despite its name, this maps a fragment name to a whole VideoInfoItem.
     */
    private final ConcurrentHashMap<String, VideoInfoItem> mFragmentNameToStartTimestampMap = new ConcurrentHashMap<>();

    private static final String sLogTag = CompositeVideoInfo.class.getSimpleName();

    public CompositeVideoInfo() {
    }

    public CompositeVideoInfo(CompositeVideoInfo compositeVideoInfo) {
        // Only the map entries are copied; both instances share the same VideoInfoItem objects.
        this.mFragmentNameToStartTimestampMap.putAll(compositeVideoInfo.mFragmentNameToStartTimestampMap);
        this.mBundleId = compositeVideoInfo.getBundleId();
        this.mScreenDensity = compositeVideoInfo.getScreenDensity();
    }

    public ArrayList<String> getKeys() {
        // Returns a snapshot list, so later changes to the map do not show up in it.
        return Collections.list(this.mFragmentNameToStartTimestampMap.keys());
    }

    public Float getScreenDensity() {
        return mScreenDensity;
    }

    public void setScreenDensity(Float screenDensity) {
        mScreenDensity = screenDensity;
    }

    public void put(String fragmentName, VideoInfoItem videoItem) {
        mFragmentNameToStartTimestampMap.put(fragmentName, videoItem);
    }

    public boolean containsKey(String fragmentName) {
        return mFragmentNameToStartTimestampMap.containsKey(fragmentName);
    }

    public VideoInfoItem get(String fragmentName) {
        return mFragmentNameToStartTimestampMap.get(fragmentName);
    }

    public void remove(String fragmentName) {
        mFragmentNameToStartTimestampMap.remove(fragmentName);
    }

    public void clear() {
        mFragmentNameToStartTimestampMap.clear();
        // The new id is the current time in milliseconds as text, for example "1700000000000", so
        // two clears in the same millisecond give the same id.
        mBundleId = String.valueOf(System.currentTimeMillis());
    }

    public String getBundleId() {
        return mBundleId;
    }

    protected void setBundleId(String bundleId) {
        this.mBundleId = bundleId;
    }

    public Set<Map.Entry<String, VideoInfoItem>> getEntries() {
        // A live view of the map: changes to the map appear while iterating, and removing an entry
        // through it removes it from the map.
        return mFragmentNameToStartTimestampMap.entrySet();
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            JSONObject fragmentJson = new JSONObject();
            for (Map.Entry<String, VideoInfoItem> entry : this.mFragmentNameToStartTimestampMap.entrySet()) {
                // Each item is nested as its own JSON object under its fragment name.
                fragmentJson.put(entry.getKey(), entry.getValue().toJsonObject());
            }

            json.put("mFragmentNameToStartTimestampMap", fragmentJson);
            json.putOpt("mBundleId", this.mBundleId);
            // putOpt drops a null density or bundle id, so those keys are simply missing in the
            // output.
            json.putOpt("mScreenDensity", this.mScreenDensity);
        } catch (Exception e) {
            // On failure the object built so far is returned, not null.
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return json;
    }

    public static CompositeVideoInfo fromJsonString(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }

        try {
            return fromJsonObject(new JSONObject(jsonStr));
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + jsonStr, e);
        }
        return null;
    }

    public static CompositeVideoInfo fromJsonObject(JSONObject json){
        if (json == null){
            return null;
        }
        try {
            CompositeVideoInfo instance = new CompositeVideoInfo();

            if (json.has("mFragmentNameToStartTimestampMap")) {
                JSONObject fragmentJson = json.getJSONObject("mFragmentNameToStartTimestampMap");
                Iterator<?> keys = fragmentJson.keys();
                String key;
                VideoInfoItem videoInfoItem;
                while( keys.hasNext() ) {
                    key = (String)keys.next();
                    videoInfoItem = VideoInfoItem.fromJsonObject(fragmentJson.getJSONObject(key));
                    // An item that fails to parse is dropped while the others are kept.
                    if (videoInfoItem != null) {
                        instance.mFragmentNameToStartTimestampMap.put(key, videoInfoItem);
                    }
                }
            }

            if (json.has("mBundleId")) {
                instance.mBundleId = json.getString("mBundleId");
            }

            if (json.has("mScreenDensity")) {
                // JSON numbers come back as double and are narrowed to float.
                instance.mScreenDensity = (float)json.getDouble("mScreenDensity");
            }

            return instance;
        } catch (Exception e){
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }
        return null;
    }
}
