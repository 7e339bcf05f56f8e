/*
 * Holds video encoding settings built through VideoSettingsBuilder, plus layout state that
 * updateLayout replaces while recording. The encoding values are final after construction;
 * currentSize and the two paddings are volatile fields written by updateLayout and read by
 * getCurrentSize and toVideoAttrs. toVideoAttrs combines both kinds into a VideoAttrs record, and
 * getFrameIntervalIn turns the frame rate into the length of one frame in any time unit.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.Size;

import java.util.concurrent.TimeUnit;

public class VideoSettings {
    private final int keyFrameInterval;
    private final int bitrate;
    private final int maxVideoDurationSeconds;
    private final String format;
    private final int audioChannels;
    private final int frameRate;
    private final int quality;
    private final VideoCodec codec;
    private final Orientation orientation;
    private final boolean hardwareAccelerated;
    private final FrameRate frameRateMode;

    /**
     * toString returns the stored codec name, which toVideoAttrs copies into VideoAttrs.codec, so
     * the two names keep their differing case, H264 and mpeg4.
     */
    public enum VideoCodec {
        H264("H264"),
        Mpeg4("mpeg4");

        private final String codecName;

        VideoCodec(String s) {
            codecName = s;
        }

        @Override
        public String toString() {
            return this.codecName;
        }
    }

    /**
     * Stored from the builder and exposed only through getScale; nothing in this class applies it
     * to currentSize.
     */
    private final float scale;

    /**
     * Starts as 0 by 0, so toVideoAttrs before the first updateLayout call reports width and
     * height 0.
     */
    private volatile Size currentSize = new Size(0, 0);

    /**
     * Both paddings start at 0 and change only through updateLayout.
     */
    private volatile int vpadding;

    private volatile int hpadding;

    /**
     * All builder fields are public and default to 0, false or null when not set; codec must be
     * set before toVideoAttrs is called, because that method calls codec.toString().
     */
    public static class VideoSettingsBuilder {
        public int keyFrameInterval;
        public int bitrate;
        public int maxVideoDurationSeconds;
        public String format;
        public int audioChannels;
        public int frameRate;
        public int quality;
        public VideoCodec codec;
        public Orientation orientation;
        public boolean hardwareAccelerated;
        public FrameRate frameRateMode;
        public float scale;

        public VideoSettingsBuilder withScale(float scale) {
            this.scale = scale;
            return this;
        }

        public VideoSettingsBuilder withBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoSettingsBuilder withMaxVideoDuration(int seconds) {
            this.maxVideoDurationSeconds = seconds;
            return this;
        }

        public VideoSettingsBuilder withKeyFrameInterval(int keyFrameInterval) {
            this.keyFrameInterval = keyFrameInterval;
            return this;
        }

        public VideoSettingsBuilder withFormat(String format) {
            this.format = format;
            return this;
        }

        public VideoSettingsBuilder withAudioChannels(int audioChannels) {
            this.audioChannels = audioChannels;
            return this;
        }

        public VideoSettingsBuilder withFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public VideoSettingsBuilder withQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public VideoSettingsBuilder withCodec(VideoCodec codec) {
            this.codec = codec;
            return this;
        }

        public VideoSettingsBuilder withOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public VideoSettingsBuilder withHardwareAcceleration(boolean hardwareAccelerated) {
            this.hardwareAccelerated = hardwareAccelerated;
            return this;
        }

        public VideoSettingsBuilder withFrameRateMode(FrameRate frameRateMode) {
            this.frameRateMode = frameRateMode;
            return this;
        }

        /**
         * Arguments are passed positionally in the constructor's order; several neighbouring ones
         * are ints, so a swap would compile and exchange settings.
         */
        public VideoSettings build()
        {
            return new VideoSettings(
                    keyFrameInterval,
                    bitrate,
                    maxVideoDurationSeconds,
                    format,
                    audioChannels,
                    frameRate,
                    quality,
                    codec,
                    orientation,
                    hardwareAccelerated,
                    frameRateMode,
                    scale
            );
        }
    }

    /**
     * Assigns each argument to the field of the same name with no checks or defaults.
     */
    public VideoSettings(
            int keyFrameInterval,
            int bitrate,
            int maxVideoDurationSeconds,
            String format,
            int audioChannels,
            int frameRate,
            int quality,
            VideoCodec codec,
            Orientation orientation,
            boolean hardwareAccelerated,
            FrameRate frameRateMode,
            float scale) {
        this.keyFrameInterval = keyFrameInterval;
        this.bitrate = bitrate;
        this.maxVideoDurationSeconds = maxVideoDurationSeconds;
        this.format = format;
        this.audioChannels = audioChannels;
        this.frameRate = frameRate;
        this.quality = quality;
        this.codec = codec;
        this.orientation = orientation;
        this.hardwareAccelerated = hardwareAccelerated;
        this.frameRateMode = frameRateMode;
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public FrameRate getFrameRateMode() {
        return frameRateMode;
    }

    public boolean isHardwareAccelerated() {
        return hardwareAccelerated;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getMaxVideoDurationSeconds() {
        return maxVideoDurationSeconds;
    }

    public String getFormat() {
        return format;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getQuality() {
        return quality;
    }

    public Size getCurrentSize() {
        return currentSize;
    }

    /**
     * Stores the given Size reference as is and each padding in its own volatile write, so a
     * reader on another thread sees each field as it was last written.
     */
    public void updateLayout(Size currentSize, int vpadding, int hpadding) {
        this.currentSize = currentSize;
        this.vpadding = vpadding;
        this.hpadding = hpadding;
    }

    /**
     * Takes format, codec and frame rate from construction and size and paddings from the latest
     * updateLayout call.
     */
    public VideoAttrs toVideoAttrs() {
        final VideoAttrs attrs = new VideoAttrs();
        attrs.format = this.format;
        attrs.codec = this.codec.toString();
        attrs.frame_rate = this.frameRate;
        attrs.width = currentSize.getWidth();
        attrs.height = currentSize.getHeight();
        attrs.vpadding = this.vpadding;
        attrs.hpadding = this.hpadding;

        return attrs;
    }

    /**
     * Rounds one frame up to whole microseconds, then converts; TimeUnit.convert truncates to
     * coarser units.
     */
    public long getFrameIntervalIn(TimeUnit u)
    {
        // For a frame rate of 30: 1E6f / 30 is about 33333.33, ceil gives 33334 microseconds, and
        // conversion to milliseconds gives 33. A frame rate of 0 divides in float to infinity,
        // which Math.round turns into Long.MAX_VALUE microseconds.
        return u.convert(Math.round(Math.ceil(1E6f / getFrameRate())), TimeUnit.MICROSECONDS);
    }
}
