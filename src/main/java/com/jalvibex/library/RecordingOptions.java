/*
 * Holds the settings for one recording session, made by filling a RecordingOptionsBuilder and
 * calling build, which passes every builder value in order to the public constructor. Values are
 * stored without checks or defaults, so zero, false and null reach the getters unchanged. Only the
 * two trigger flags can change after construction; every other getter returns what the constructor
 * received. The screenshot setting is a nullable Boolean, read through resolveFlag so that the
 * caller supplies the value to use when it was never set.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;

/**
 * Settings for a recording session. Every field is final except shakeTriggerEnabled and
 * notificationTrigger, which are volatile so a change made by setShakeTriggerEnabled or
 * setNotificationTrigger on one thread is seen by readers on another without locking.
 */
public class RecordingOptions {
    /**
     * Copied unchanged from withMaxGenerations, whose argument is named size; nothing here bounds
     * it, so 0 or a negative value reaches getMaxGenerations as is.
     */
    private final int maxGenerations;

    /**
     * Copied from withMaxRecordingTime, whose parameter is named seconds; no unit conversion is
     * done here.
     */
    private final int maxRecordingTime;
    /**
     * Mutable after construction through setShakeTriggerEnabled; the builder value only seeds it.
     */
    private volatile boolean shakeTriggerEnabled;
    /**
     * Mutable after construction through setNotificationTrigger; the builder value only seeds it.
     */
    private volatile boolean notificationTrigger;
    private final boolean crashReportEnabled;
    private final boolean ndkCrashReportEnabled;
    private final boolean externalStorageEnabled;
    /**
     * Null when withLogLevel was never called on the builder.
     */
    private final JalvibexLogLevel logLevel;
    private final boolean severityEnabled;
    /**
     * Passed through from withMaxFileSize with no unit conversion or lower bound; 0 when never
     * set.
     */
    private final int maxFileSize;
    /**
     * Copied from withMaxFragmentGapSeconds; 0 when the builder value was never set.
     */
    private final int maxFragmentGapSeconds;
    /**
     * Read by getMaxSendRetries; 0 when the builder never set it, since no default is applied.
     */
    private final int maxSendRetries;
    private final boolean wifiOnly;
    /**
     * Either severity field is null when its builder method was not called; getters return it
     * without substitution.
     */
    private final IssueSeverity defaultCrashSeverity;
    private final IssueSeverity defaultSeverity;
    private final boolean networkEnabled;
    private final boolean logCaptureEnabled;
    /**
     * Boxed so that null can mean not set; resolveFlag is the only reader in this class.
     */
    private final Boolean screenshotEnabled;
    private final boolean recordHttpBodyWithoutType;

    /**
     * Fluent builder; each with method stores one value and returns the same builder so calls
     * chain. Fields never set keep Java defaults, so ints are 0, booleans false and the
     * severities, log level and screenshot flag null.
     */
    public static class RecordingOptionsBuilder {
        public RecordingOptionsBuilder withMaxFileSize(int maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public RecordingOptionsBuilder withRecordHttpBodyWithoutType(boolean recordHttpBodyWithoutType) {
            this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
            return this;
        }

        public RecordingOptionsBuilder withWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public RecordingOptionsBuilder withScreenshotEnabled(Boolean screenshotEnabled) {
            this.screenshotEnabled = screenshotEnabled;
            return this;
        }

        public RecordingOptionsBuilder withLogCaptureEnabled(boolean logCaptureEnabled) {
            this.logCaptureEnabled = logCaptureEnabled;
            return this;
        }

        public RecordingOptionsBuilder withDefaultCrashSeverity(IssueSeverity defaultCrashSeverity) {
            this.defaultCrashSeverity = defaultCrashSeverity;
            return this;
        }

        public RecordingOptionsBuilder withDefaultSeverity(IssueSeverity defaultSeverity) {
            this.defaultSeverity = defaultSeverity;
            return this;
        }

        public RecordingOptionsBuilder withNetworkEnabled(boolean networkEnabled) {
            this.networkEnabled = networkEnabled;
            return this;
        }

        public RecordingOptionsBuilder withSeverityEnabled(boolean severityEnabled) {
            this.severityEnabled = severityEnabled;
            return this;
        }

        public RecordingOptionsBuilder withMaxGenerations(int size) {
            maxGenerations = size;
            return this;
        }
        public RecordingOptionsBuilder withMaxRecordingTime(int seconds) {
            maxRecordingTime = seconds;
            return this;
        }

        public RecordingOptionsBuilder withShakeTriggerEnabled(boolean shakeTriggerEnabled) {
            this.shakeTriggerEnabled = shakeTriggerEnabled;
            return this;
        }

        public RecordingOptionsBuilder withNotificationTrigger(boolean notificationTrigger) {
            this.notificationTrigger = notificationTrigger;
            return this;
        }

        public RecordingOptionsBuilder withCrashReportEnabled(boolean crashReportEnabled) {
            this.crashReportEnabled = crashReportEnabled;
            return this;
        }

        public RecordingOptionsBuilder withExternalStorageEnabled(boolean externalStorageEnabled) {
            this.externalStorageEnabled = externalStorageEnabled;
            return this;
        }

        public RecordingOptionsBuilder withLogLevel(JalvibexLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public RecordingOptionsBuilder withMaxFragmentGapSeconds(int maxFragmentGapSeconds) {
            this.maxFragmentGapSeconds = maxFragmentGapSeconds;
            return this;
        }

        public RecordingOptionsBuilder withMaxSendRetries(int maxSendRetries) {
            this.maxSendRetries = maxSendRetries;
            return this;
        }

        public RecordingOptionsBuilder withNdkCrashReportEnabled(boolean ndkCrashReportEnabled) {
            this.ndkCrashReportEnabled = ndkCrashReportEnabled;
            return this;
        }

        /**
         * These builder fields are public, unlike most below, so callers may assign them directly
         * instead of using the with methods; build reads whichever value was stored last.
         */
        public int maxGenerations;
        public int maxRecordingTime;
        public boolean shakeTriggerEnabled;
        public boolean notificationTrigger;
        public boolean crashReportEnabled;
        private boolean ndkCrashReportEnabled;
        public boolean externalStorageEnabled;
        private JalvibexLogLevel logLevel;

        private boolean severityEnabled;
        private int maxFileSize;
        private int maxFragmentGapSeconds;
        private int maxSendRetries;
        private boolean wifiOnly;
        private IssueSeverity defaultCrashSeverity;
        private IssueSeverity defaultSeverity;
        private boolean networkEnabled;
        private boolean logCaptureEnabled;
        private Boolean screenshotEnabled;
        private boolean recordHttpBodyWithoutType;

        /**
         * Arguments are positional and must stay in the constructor's parameter order; many
         * neighbouring parameters share the type boolean or int, so a swap would still compile and
         * exchange two settings.
         */
        public RecordingOptions build() {
            return new RecordingOptions(
                    maxGenerations,
                    maxRecordingTime,
                    shakeTriggerEnabled,
                    notificationTrigger,
                    crashReportEnabled,
                    ndkCrashReportEnabled,
                    externalStorageEnabled,
                    logLevel,
                    severityEnabled,
                    maxFileSize,
                    maxFragmentGapSeconds,
                    maxSendRetries,
                    wifiOnly,
                    defaultCrashSeverity,
                    defaultSeverity,
                    networkEnabled,
                    logCaptureEnabled,
                    screenshotEnabled,
                    recordHttpBodyWithoutType
            );
        }
    }

    /**
     * Each argument is assigned to the field of the same name; object references such as the
     * severities, log level and screenshot Boolean are stored as given, not copied.
     */
    public RecordingOptions(
            int maxGenerations,
            int maxRecordingTime,
            boolean shakeTriggerEnabled,
            boolean notificationTrigger,
            boolean crashReportEnabled,
            boolean ndkCrashReportEnabled,
            boolean externalStorageEnabled,
            JalvibexLogLevel logLevel,
            boolean severityEnabled,
            int maxFileSize,
            int maxFragmentGapSeconds,
            int maxSendRetries,
            boolean wifiOnly,
            IssueSeverity defaultCrashSeverity,
            IssueSeverity defaultSeverity,
            boolean networkEnabled,
            boolean logCaptureEnabled,
            Boolean screenshotEnabled, boolean recordHttpBodyWithoutType) {
        this.maxGenerations = maxGenerations;
        this.maxRecordingTime = maxRecordingTime;
        this.shakeTriggerEnabled = shakeTriggerEnabled;
        this.notificationTrigger = notificationTrigger;
        this.crashReportEnabled = crashReportEnabled;
        this.ndkCrashReportEnabled = ndkCrashReportEnabled;
        this.externalStorageEnabled = externalStorageEnabled;
        this.logLevel = logLevel;
        this.severityEnabled = severityEnabled;
        this.maxFileSize = maxFileSize;
        this.maxFragmentGapSeconds = maxFragmentGapSeconds;
        this.maxSendRetries = maxSendRetries;
        this.wifiOnly = wifiOnly;
        this.defaultCrashSeverity = defaultCrashSeverity;
        this.defaultSeverity = defaultSeverity;
        this.networkEnabled = networkEnabled;
        this.logCaptureEnabled = logCaptureEnabled;
        this.screenshotEnabled = screenshotEnabled;
        this.recordHttpBodyWithoutType = recordHttpBodyWithoutType;
    }

    public boolean isNdkCrashReportEnabled() {
        return ndkCrashReportEnabled;
    }

    public boolean isRecordHttpBodyWithoutType() {
        return recordHttpBodyWithoutType;
    }

    public boolean isWifiOnly() {
        return this.wifiOnly;
    }

    /**
     * Returns defaultValue only when no screenshot value was given, otherwise the unboxed stored
     * value, so an explicit FALSE with a default of true yields false, and null with a default of
     * true yields true.
     */
    boolean resolveFlag(boolean defaultValue) {
        if (this.screenshotEnabled == null) {
            return defaultValue;
        }

        return this.screenshotEnabled;
    }

    public boolean isLogCaptureEnabled() {
        return logCaptureEnabled;
    }

    public IssueSeverity getDefaultCrashSeverity() {
        return defaultCrashSeverity;
    }

    public IssueSeverity getDefaultSeverity() {
        return defaultSeverity;
    }

    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    /**
     * Changes the live state shared with other threads; the builder's shakeTriggerEnabled value is
     * not touched.
     */
    public void setShakeTriggerEnabled(boolean shakeTriggerEnabled) {
        this.shakeTriggerEnabled = shakeTriggerEnabled;
    }

    /**
     * Like setShakeTriggerEnabled, this changes only this instance; a builder built again later
     * still starts from its own seed value.
     */
    public void setNotificationTrigger(boolean notificationTrigger) {
        this.notificationTrigger = notificationTrigger;
    }

    public int getMaxSendRetries() {
        return maxSendRetries;
    }

    public boolean isSeverityEnabled() {
        return severityEnabled;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public int getMaxGenerations() {
        return maxGenerations;
    }

    public int getMaxRecordingTime() {
        return maxRecordingTime;
    }

    public boolean isShakeTriggerEnabled() {
        return shakeTriggerEnabled;
    }

    /**
     * Reads the volatile field, so it reflects the latest setNotificationTrigger call from any
     * thread rather than the value given at construction.
     */
    public boolean isNotificationTrigger() {
        return notificationTrigger;
    }

    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    public boolean isExternalStorageEnabled() {
        return externalStorageEnabled;
    }

    public JalvibexLogLevel getLogLevel() {
        return logLevel;
    }

    public int getMaxFragmentGapSeconds() {
        return maxFragmentGapSeconds;
    }

    /**
     * Bundle formation that ran out of memory is retried this many times.
     */
    public int getMaxFormBundleRetries() {
        // Fixed at 3; unlike the other limits it has no builder method or field and cannot be set
        // per session.
        return 3;
    }
}
