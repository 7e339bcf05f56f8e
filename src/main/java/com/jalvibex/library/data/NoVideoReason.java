package com.jalvibex.library.data;

/**
 * Why a report has no (or only limited) video. The name is sent as manifest.no_video_reason.
 */
public enum NoVideoReason {
    Unknown,
    RecordingNotStarted,
    UnsupportedOs,
    SdkDisabled,
    LaunchedFromService,
    InstantApp,
    UnsupportedDevice,
    LowDiskMemory,
    MediaProjectionUnsupported,
    UserDisabled;

    /**
     * A stable reason survives a restart of the recording; the others are reset.
     */
    public boolean isStable() {
        return this != Unknown && this != RecordingNotStarted && this != LowDiskMemory;
    }

    public boolean isInitial() {
        return this == Unknown || this == RecordingNotStarted;
    }

    /**
     * The best capture method this reason still allows.
     */
    public VideoRecordingType getVideoRecordingType() {
        switch (this) {
            case Unknown:
            case RecordingNotStarted:
                return VideoRecordingType.MediaProjection;
            case MediaProjectionUnsupported:
            case UserDisabled:
                return VideoRecordingType.ViewDrawingCache;
            default:
                return VideoRecordingType.None;
        }
    }
}
