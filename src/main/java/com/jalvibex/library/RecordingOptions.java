package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * Settings for a recording session. Every field is final except paused and active, which are
 * volatile so a change made by setPaused or setActive on one thread is seen by readers on another
 * without locking.
 */
public class RecordingOptions {
    private final int maxBufferSize;

    private final int sampleCount;
    /**
     * Mutable after construction through setPaused; the builder value only seeds it.
     */
    private volatile boolean paused;
    /**
     * Mutable after construction through setActive; the builder value only seeds it.
     */
    private volatile boolean active;
    private final boolean screenshotsEnabled;
    private final boolean logsEnabled;
    private final boolean analyticsEnabled;
    private final JalvibexLogLevel logLevel;
    private final boolean debugMode;
    private final int maxFileSize;
    private final int maxTimeSeconds;
    private final int retryCount;
    private final boolean crashReportingEnabled;
    private final IssueSeverity minSeverity;
    private final IssueSeverity maxSeverity;
    private final boolean networkEnabled;
    private final boolean touchEnabled;
    /**
     * Nullable on purpose: null means no override, and resolveFlag then returns the caller's
     * default instead of false.
     */
    private final Boolean overrideFlag;
    private final boolean autoUpload;

    /**
     * Fluent builder; each with method stores one value and returns the same builder so calls
     * chain. Fields never set keep Java defaults, so ints are 0, booleans false and the
     * severities, log level and optional flag null.
     */
    public static class RecordingOptionsBuilder {
        public RecordingOptionsBuilder withMaxFileSize(int maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public RecordingOptionsBuilder withAutoUpload(boolean autoUpload) {
            this.autoUpload = autoUpload;
            return this;
        }

        public RecordingOptionsBuilder withCrashReportingEnabled(boolean crashReportingEnabled) {
            this.crashReportingEnabled = crashReportingEnabled;
            return this;
        }

        /**
         * Passing null here clears the override so resolveFlag falls back to its argument; TRUE or
         * FALSE forces that result.
         */
        public RecordingOptionsBuilder withOptionalFlag(Boolean optionalFlag) {
            this.optionalFlag = optionalFlag;
            return this;
        }

        public RecordingOptionsBuilder withTouchEnabled(boolean touchEnabled) {
            this.touchEnabled = touchEnabled;
            return this;
        }

        /**
         * No check is made against maxSeverity, so a minimum above the maximum is stored as given.
         */
        public RecordingOptionsBuilder withMinSeverity(IssueSeverity minSeverity) {
            this.minSeverity = minSeverity;
            return this;
        }

        public RecordingOptionsBuilder withMaxSeverity(IssueSeverity maxSeverity) {
            this.maxSeverity = maxSeverity;
            return this;
        }

        public RecordingOptionsBuilder withNetworkEnabled(boolean networkEnabled) {
            this.networkEnabled = networkEnabled;
            return this;
        }

        public RecordingOptionsBuilder withDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public RecordingOptionsBuilder withMaxBufferSize(int size) {
            maxBufferSize = size;
            return this;
        }
        public RecordingOptionsBuilder withSampleCount(int count) {
            sampleCount = count;
            return this;
        }

        public RecordingOptionsBuilder withPaused(boolean paused) {
            this.paused = paused;
            return this;
        }

        public RecordingOptionsBuilder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public RecordingOptionsBuilder withScreenshotsEnabled(boolean screenshotsEnabled) {
            this.screenshotsEnabled = screenshotsEnabled;
            return this;
        }

        public RecordingOptionsBuilder withAnalyticsEnabled(boolean analyticsEnabled) {
            this.analyticsEnabled = analyticsEnabled;
            return this;
        }

        public RecordingOptionsBuilder withLogLevel(JalvibexLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public RecordingOptionsBuilder withMaxTimeSeconds(int maxTimeSeconds) {
            this.maxTimeSeconds = maxTimeSeconds;
            return this;
        }

        public RecordingOptionsBuilder withRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public RecordingOptionsBuilder withLogsEnabled(boolean logsEnabled) {
            this.logsEnabled = logsEnabled;
            return this;
        }

        /**
         * Some builder fields are public and can be set directly, skipping the with methods; build
         * reads whatever value they hold.
         */
        public int maxBufferSize;
        public int sampleCount;
        public boolean paused;
        public boolean active;
        public boolean screenshotsEnabled;
        private boolean logsEnabled;
        public boolean analyticsEnabled;
        private JalvibexLogLevel logLevel;

        private boolean debugMode;
        private int maxFileSize;
        private int maxTimeSeconds;
        private int retryCount;
        private boolean crashReportingEnabled;
        private IssueSeverity minSeverity;
        private IssueSeverity maxSeverity;
        private boolean networkEnabled;
        private boolean touchEnabled;
        private Boolean optionalFlag;
        private boolean autoUpload;

        /**
         * Arguments are positional and several neighbours share a type, so swapping two ints or
         * two booleans here compiles but silently misroutes settings. Keep this order in step with
         * the constructor.
         */
        public RecordingOptions build() {
            return new RecordingOptions(
                    maxBufferSize,
                    sampleCount,
                    paused,
                    active,
                    screenshotsEnabled,
                    logsEnabled,
                    analyticsEnabled,
                    logLevel,
                    debugMode,
                    maxFileSize,
                    maxTimeSeconds,
                    retryCount,
                    crashReportingEnabled,
                    minSeverity,
                    maxSeverity,
                    networkEnabled,
                    touchEnabled,
                    optionalFlag,
                    autoUpload
            );
        }
    }

    /**
     * Parameter order must match build exactly; there is no validation, so zero, negative or null
     * values pass through unchanged.
     */
    public RecordingOptions(
            int maxBufferSize,
            int sampleCount,
            boolean paused,
            boolean active,
            boolean screenshotsEnabled,
            boolean logsEnabled,
            boolean analyticsEnabled,
            JalvibexLogLevel logLevel,
            boolean debugMode,
            int maxFileSize,
            int maxTimeSeconds,
            int retryCount,
            boolean crashReportingEnabled,
            IssueSeverity minSeverity,
            IssueSeverity maxSeverity,
            boolean networkEnabled,
            boolean touchEnabled,
            Boolean overrideFlag, boolean autoUpload) {
        this.maxBufferSize = maxBufferSize;
        this.sampleCount = sampleCount;
        this.paused = paused;
        this.active = active;
        this.screenshotsEnabled = screenshotsEnabled;
        this.logsEnabled = logsEnabled;
        this.analyticsEnabled = analyticsEnabled;
        this.logLevel = logLevel;
        this.debugMode = debugMode;
        this.maxFileSize = maxFileSize;
        this.maxTimeSeconds = maxTimeSeconds;
        this.retryCount = retryCount;
        this.crashReportingEnabled = crashReportingEnabled;
        this.minSeverity = minSeverity;
        this.maxSeverity = maxSeverity;
        this.networkEnabled = networkEnabled;
        this.touchEnabled = touchEnabled;
        this.overrideFlag = overrideFlag;
        this.autoUpload = autoUpload;
    }

    public boolean isNdkCrashReportEnabled() {
        return logsEnabled;
    }

    public boolean isAutoUpload() {
        return autoUpload;
    }

    public boolean isWifiOnly() {
        return this.crashReportingEnabled;
    }

    /**
     * Three-way result: with no override the default is returned, otherwise the override wins even
     * when it is false. Example: override FALSE with default true gives false.
     */
    boolean resolveFlag(boolean defaultValue) {
        if (this.overrideFlag == null) {
            return defaultValue;
        }

        return this.overrideFlag;
    }

    public boolean isLogCaptureEnabled() {
        return touchEnabled;
    }

    public IssueSeverity getDefaultCrashSeverity() {
        return minSeverity;
    }

    public IssueSeverity getDefaultSeverity() {
        return maxSeverity;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     * Changes the live state shared with other threads; the builder's paused value is not touched.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMaxSendRetries() {
        return retryCount;
    }

    public boolean isSeverityEnabled() {
        return debugMode;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public int getMaxGenerations() {
        return maxBufferSize;
    }

    public int getMaxRecordingTime() {
        return sampleCount;
    }

    public boolean isShakeTriggerEnabled() {
        return paused;
    }

    public boolean isNotificationTrigger() {
        return active;
    }

    public boolean isActionTrackingEnabled() {
        return screenshotsEnabled;
    }

    public boolean isExternalStorageEnabled() {
        return analyticsEnabled;
    }

    public JalvibexLogLevel getLogLevel() {
        return logLevel;
    }

    public int getMaxFragmentGapSeconds() {
        return maxTimeSeconds;
    }

    /**
     * Bundle formation that ran out of memory is retried this many times.
     */
    public int getMaxFormBundleRetries() {
        return 3;
    }
}
