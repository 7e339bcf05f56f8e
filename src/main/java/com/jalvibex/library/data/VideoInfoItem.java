package com.jalvibex.library.data;

import com.jalvibex.library.Orientation;
import com.jalvibex.library.c.JsonSerializable;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Start time, length and recording state of one video fragment; DurationMs stays null until the
 * fragment is closed.
 */
public class VideoInfoItem implements JsonSerializable, Serializable {
    private static final String sLogTag = VideoInfoItem.class.getSimpleName();

    public long TimestampMs;
    public boolean HasVideo;
    public Long DurationMs;
    public Orientation Orientation;
    public DiskMemoryLevel DiskMemoryLevel;

    public VideoInfoItem(long timestampMs, boolean hasVideo, Orientation orientation, DiskMemoryLevel diskMemoryLevel) {
        TimestampMs = timestampMs;
        HasVideo = hasVideo;
        Orientation = orientation;
        DiskMemoryLevel = diskMemoryLevel;
    }

    public long getEndTimestamp() {
        return TimestampMs + DurationMs;
    }

    public void setEndTimestamp(long endTimestamp) {
        DurationMs = endTimestamp - TimestampMs;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("TimestampMs", TimestampMs);
            json.put("HasVideo", HasVideo);
            json.putOpt("DurationMs", DurationMs);
            json.putOpt("Orientation", Orientation == null ? null : Orientation.name());
            json.putOpt("DiskMemoryLevel", DiskMemoryLevel == null ? null : DiskMemoryLevel.name());
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to convert to json.", e);
        }
        return json;
    }

    public static VideoInfoItem fromJsonObject(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            VideoInfoItem item = new VideoInfoItem(json.getLong("TimestampMs"), json.getBoolean("HasVideo"),
                    json.has("Orientation") ? com.jalvibex.library.Orientation.valueOf(json.getString("Orientation")) : null,
                    json.has("DiskMemoryLevel") ? com.jalvibex.library.data.DiskMemoryLevel.valueOf(json.getString("DiskMemoryLevel")) : null);
            if (json.has("DurationMs")) {
                item.DurationMs = json.getLong("DurationMs");
            }
            return item;
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "Failed to parse json for: " + json.toString(), e);
        }
        return null;
    }
}
