package com.jalvibex.library.data;

import com.jalvibex.library.serverapi.data.event.Event;

/**
 * Marks where the video stops showing the screen (Start) and shows it again (End); synthetic
 * ones close or open a skip at fragment and recording bounds.
 */
public class SkipFrameEvent extends Event {

    public enum Type {
        Start,
        End
    }

    public Type type;
    public boolean isSynthetic;

    public SkipFrameEvent(long timestamp, Type type) {
        super(timestamp);
        this.type = type;
    }

    public SkipFrameEvent withIsSynthetic(boolean isSynthetic) {
        this.isSynthetic = isSynthetic;
        return this;
    }
}
