package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.SdkPreferences;

import java.util.Map;

/**
 * The session's CompositeVideoInfo, loaded from the preferences on creation and written back after
 * every change, so fragment info survives a process restart.
 */
public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private final transient SdkPreferences mStore;

    public PersistentCompositeVideoInfo(SdkPreferences store) {
        mStore = store;
        CompositeVideoInfo stored = store.getCurrentVideoInfo();
        if (stored != null) {
            for (Map.Entry<String, VideoInfoItem> entry : stored.getEntries()) {
                super.put(entry.getKey(), entry.getValue());
            }
            super.setBundleId(stored.getBundleId());
            super.setScreenDensity(stored.getScreenDensity());
        }
    }

    @Override
    public void put(String fragmentName, VideoInfoItem videoItem) {
        super.put(fragmentName, videoItem);
        save();
    }

    @Override
    public void remove(String fragmentName) {
        super.remove(fragmentName);
        save();
    }

    @Override
    public void clear() {
        super.clear();
        save();
    }

    @Override
    public void setScreenDensity(Float screenDensity) {
        super.setScreenDensity(screenDensity);
        save();
    }

    @Override
    protected void setBundleId(String bundleId) {
        super.setBundleId(bundleId);
        save();
    }

    private void save() {
        mStore.setCurrentVideoInfo(this);
    }
}
