/*
 * Records the app's screen as a series of video fragments and keeps the last written frame for use
 * as a screenshot. start and handleActivityResult pick a capture path: media projection, a
 * FrameCapturer session, or the FragmentSwitcher fallback; the projection and session capturers
 * deliver pixels to the shared mFrameCallback. Under mLock, each frame may open a new fragment
 * once the key-frame interval has passed. It is then encoded, replaced by a blank frame, or held
 * back by the nested FrameSkipper, which writes held frames later from the background handler
 * thread. Privacy rectangles are painted into the pixel buffer before encoding, and stop closes
 * the last fragment and may take a single standalone screenshot.
 */
package com.jalvibex.library.capture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.capture.buffer.FrameBuffer;
import com.jalvibex.library.capture.buffer.FrameOptions;
import com.jalvibex.library.capture.buffer.PlaneInfo;
import com.jalvibex.library.capture.trigger.ActivityCountCondition;
import com.jalvibex.library.capture.trigger.CloseNotOnlyDialogCondition;
import com.jalvibex.library.capture.trigger.DialogCloseCondition;
import com.jalvibex.library.capture.trigger.RecentEventCondition;
import com.jalvibex.library.capture.trigger.RecentForegroundCondition;
import com.jalvibex.library.capture.trigger.RecentInputCondition;
import com.jalvibex.library.capture.trigger.RecentTouchCondition;
import com.jalvibex.library.capture.trigger.TouchCondition;
import com.jalvibex.library.capture.trigger.TriggerCondition;
import com.jalvibex.library.capture.trigger.WindowFocusCondition;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.data.VideoRecordingType;
import com.jalvibex.library.hiding.CoveredRect;
import com.jalvibex.library.hiding.CoverageResult;
import com.jalvibex.library.hiding.InputHistory;
import com.jalvibex.library.hiding.ScreenCoverage;
import com.jalvibex.library.encode.mediacodec.MediaCodecHelper;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;
import com.jalvibex.library.events.ActivityLifecycleListener;
import com.jalvibex.library.events.buffer.EventRecorder;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.resourcestore.SdkPreferences;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.RectUtils;
import com.jalvibex.library.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton. mLock, obtained from SessionManager, serializes the frame callback, the
 * handler-thread runnables, start/stop and the activity-result path; mStateLock is held around the
 * paused flag and mBitmapLock around reads and replacement of the saved frame.
 */
public class ScreenCapture {
    /**
     * Notified after start or handleActivityResult has begun or settled a capture path; stop does
     * not call it.
     */
    public interface Listener {
        void onCaptureStateChanged();
    }

    private static final String TAG = ScreenCapture.class.getSimpleName();
    /**
     * Model names matched against the lowercased Build.MODEL in the constructor; a match makes
     * onFrame drop the pixels of the first frame of each capture run.
     */
    private static final ArrayList<String> problematicModels = new ArrayList<>(Arrays.asList(
            "moto g play"
    ));
    /**
     * Created lazily by getInstance under the class lock; the private constructor starts the
     * background thread, so the first call has that side effect.
     */
    private static ScreenCapture instance;

    public static ScreenCapture getInstance() {
        if (null == instance) {
            synchronized(ScreenCapture.class) {
                if (null == instance) {
                    instance = new ScreenCapture();
                }
            }
        }
        return instance;
    }

    /**
     * True from startSession or projection start until stop; the frame callback and both delayed
     * runnables return early while it is false.
     */
    boolean isCapturing() {
        return mCapturing;
    }

    /**
     * Records why FrameSkipper is currently holding a frame back: throttling to the frame rate or
     * a privacy trigger. Null means no frame is held for either reason.
     */
    private enum SkipMode {
        FramesFrequency,
        Privacy
    }

    /**
     * The flag is read and then cleared by the next removeStaleFragments call, so it affects only
     * one capture start.
     */
    public void setRemoveExistingFragments(boolean removeExisting) {
        mRemoveExistingFragments = removeExisting;
    }

    /**
     * Builds a Bitmap from the last saved frame buffer. A cached bitmap is reused while no newer
     * frame was saved and its size still matches the computed target size, so repeated calls
     * don't copy pixels again.
     */
    public Bitmap getLastFrame() {
        // result stays null when copying fails, so the caller gets null both when no frame was
        // saved and when an exception is logged.
        Bitmap result = null;
        // ARGB_8888 pixels are four bytes each, which is what lets the row stride be turned into
        // padding pixels below.
        int bpp = 4;

        SessionManager manager = SessionManager.getInstance();
        SdkPreferences preferences = manager.getSessionStore();

        // Frame geometry follows how the stored frame was made: saveSingleFrame marks it
        // independent and saveFrameWithFragment does not, so the same size and offset rules are
        // used as at capture time.
        RecordingMode recordingMode = preferences.isScreenshotIndependent() ? RecordingMode.SingleFrame : RecordingMode.Video;
        DeviceInfoProvider infoProvider = manager.getDeviceInfo();
        Size currentSize = infoProvider.getVideoSize(manager.getApplication(), recordingMode);

        try {
            // The orientation stored with the frame, not the current one, decides which axis is
            // cropped.
            int orientation = preferences.getScreenshotOrientation();
            int offset = infoProvider.getOffset(manager.getApplication(), recordingMode);

            int width, height, paddingPixels, paddingBytes;
            synchronized (mBitmapLock) {
                if (mLastFrameBuffer == null) {
                    return null;
                } else {
                    // Worked example: rowStride 4352 and width 1080 give paddingBytes 4352 - 4320
                    // = 32, paddingPixels 8 and a working width of 1088, so each bitmap row spans
                    // exactly one buffer row.
                    paddingBytes = mLastFrameBuffer.rowStride - (bpp * currentSize.getWidth());
                    paddingPixels = paddingBytes / bpp;
                    width = currentSize.getWidth() + paddingPixels;
                    height = currentSize.getHeight();
                    // The target size is compared with the cached bitmap before any pixel work, so
                    // a repeated call with an unchanged frame returns at once.
                    Size targetSize = computeFrameSize(currentSize, width, height, offset, orientation, paddingPixels, paddingBytes);

                    if (mLastBitmap != null && !mLastBitmap.isRecycled() && mLastBitmap.getWidth() == targetSize.getWidth() && mLastBitmap.getHeight() == targetSize.getHeight()) {
                        return mLastBitmap;
                    }
                }
            }

            Bitmap origin;
            synchronized (mBitmapLock) {
                // copyPixelsFromBuffer reads from the buffer's current position, so the rewind
                // lets the same frame be copied again on a later call.
                mLastFrameBuffer.buffer.rewind();
                // The bitmap is as wide as the stride, padding included, so the raw rows can be
                // copied in one pass and trimmed afterwards.
                origin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                origin.copyPixelsFromBuffer(mLastFrameBuffer.buffer);
            }

            // crop away the offset around the frame
            if (offset > 0) {
                // Landscape trims offset rows at top and bottom; portrait trims offset columns at
                // left and right plus the padding strip, e.g. width 1088, offset 60 and padding 8
                // give 1088 - 120 - 8 = 960.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mLastBitmap = Bitmap.createBitmap(origin, 0, offset,
                            currentSize.getWidth(),
                            origin.getHeight() - offset * 2);
                } else {
                    mLastBitmap = Bitmap.createBitmap(origin, offset, 0,
                            origin.getWidth() - offset * 2 - paddingPixels,
                            origin.getHeight());
                }
                // The full-stride copy is no longer needed once the cropped bitmap exists.
                origin.recycle();
                result = mLastBitmap;
            } else if (paddingBytes > 0) {
                // With no offset, only the padding at the right of each row is cut, e.g. 1088 wide
                // back to 1080.
                mLastBitmap = Bitmap.createBitmap(origin,
                        0, 0,
                        currentSize.getWidth(),
                        currentSize.getHeight()
                );
                origin.recycle();
                result = mLastBitmap;
            } else {
                // When the stride has no padding and there is no offset, the copied bitmap is
                // already the final image and is cached as is.
                result = origin;
                mLastBitmap = result;
            }
        } catch (Exception e) {
            // -1 in the log stands for no saved buffer.
            int rowStride = mLastFrameBuffer == null ? -1 : mLastFrameBuffer.rowStride;
            JalvibexLogger.logError(TAG,
                    MessageFormat.format("getLastFrame() failed for frame side {0}; mLastFrameBufferInfo.RowStride {1}",
                            currentSize.getWidth(), rowStride), e);
        }
        return result;
    }

    /**
     * Read under mStateLock because setPaused writes it from the frame path while callers may read
     * it from another thread.
     */
    public boolean isPaused() {
        synchronized (mStateLock) {
            return mPaused;
        }
    }

    /**
     * Computes the size of the bitmap that getLastFrame will produce. It mirrors the cropping
     * branches there and must be kept in step with them.
     */
    private Size computeFrameSize(
            Size currentSize,
            int width,
            int height,
            int offset,
            int orientation,
            int paddingPixels,
            int paddingBytes)
    {
        // Worked example with getLastFrame's numbers, portrait: width 1088, offset 60 and padding
        // 8 give 960 by height; with offset 0 and 32 padding bytes the result is the unpadded 1080
        // by height.
        if (offset > 0) {
            // crop away the offset around the frame
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return new Size(currentSize.getWidth(), height - offset * 2);
            } else {
                return new Size(width - offset * 2 - paddingPixels, height);
            }
        } else if (paddingBytes > 0) {
            return new Size(currentSize.getWidth(), currentSize.getHeight());
        } else {
            return new Size(width, height);
        }
    }

    /**
     * The session manager is notified outside the lock after every call, even when the value did
     * not change.
     */
    private void setPaused(boolean paused) {
        synchronized (mStateLock) {
            mPaused = paused;
        }

        SessionManager.getInstance().notifyCaptureState();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Start time in milliseconds of the fragment being written, as set by startNewFragment; -1
     * means no fragment has started since construction or the last stop.
     */
    long getLastTimestamp() {
        return mLastTimestamp;
    }

    void setLastTimestamp(long timestamp) {
        mLastTimestamp = timestamp;
    }

    PersistentCompositeVideoInfo getVideoInfo() {
        return mVideoInfo;
    }

    /**
     * All delayed work, fragment rotation, held-frame writes and strategy re-checks, runs on this
     * thread's looper through mHandler.
     */
    private ScreenCapture() {
        HandlerThread bg = new HandlerThread("background thread");
        bg.start();

        mHandler = new Handler(bg.getLooper());
        mFallbackCapture = new FragmentSwitcher(this);
        mLock = SessionManager.getInstance().getLock();
        // A null Build.MODEL is treated as not listed.
        mProblematicDevice = Build.MODEL == null
                ? false
                : problematicModels.contains(Build.MODEL.toLowerCase());
        // The projection capturer exists only from Lollipop on; stop checks the version before
        // using it and handleActivityResult is marked for that level.
        mProjectionHelper = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new ProjectionCapturer(mFrameCallback)
                : null;
    }

    /**
     * With a projection hint or a forced request this only launches the permission activity, and
     * capture begins in handleActivityResult; otherwise it starts the drawing-cache session or the
     * fallback here and notifies the listener.
     */
    public void start(Activity activity, PersistentCompositeVideoInfo videoInfo, boolean forceSystemRequest, VideoRecordingType hintType) {
        JalvibexLogger.logInfoEvent(TAG, "ScreenCapture.start() method called", true);

        mVideoInfo = videoInfo;
        // The saved frame is dropped and the screenshot flag set false before any frame of the new
        // run can be written.
        clearLastFrame();
        synchronized (mBitmapLock) {
            if (mLastBitmap != null) {
                mLastBitmap.recycle();
                mLastBitmap = null;
            }
        }

        // Media projection always goes through the permission activity; forceSystemRequest sends
        // it there for other recording types too.
        boolean needsRequest = hintType == VideoRecordingType.MediaProjection;
        if (needsRequest || forceSystemRequest) {
            activity.startActivity(RequestPermissionsActivity.getIntent(activity, forceSystemRequest, needsRequest));
            // Passing 0 for both animations suppresses the transition into the permission
            // activity.
            activity.overridePendingTransition(0, 0);
        } else {
            if (hintType == VideoRecordingType.ViewDrawingCache) {
                // Checked before the session starts, so the check sees only fragments from earlier
                // runs and not ones this run adds.
                removeStaleFragments(hintType.hasVideo());

                // startSession changes mCapturing and the session, which the frame callback reads
                // under the same lock.
                mLock.lock();
                try {
                    startSession();
                } finally {
                    mLock.unlock();
                }
            } else {
                mFallbackCapture.start();
            }

            if (mListener != null) {
                mListener.onCaptureStateChanged();
            }
        }
    }

    /**
     * An existing FrameCapturer is reused across runs; mCapturing is set first because the frame
     * callback returns early while it is false.
     */
    private void startSession() {
        if (mSession == null) {
            mSession = new FrameCapturer(mFrameCallback, mHandler, this);
        }
        mCapturing = true;
        mSession.start();
    }

    /**
     * Takes one standalone screenshot through a temporary capturer, called from stop. It stores
     * nothing when disk level is not Normal, when any trigger condition fires, or when privacy
     * rectangles cover the whole screen.
     */
    private void saveSingleFrame() {
        mProbeSession = new FrameCapturer(mFrameCallback, mHandler, this);
        if (mProbeSession.captureFrame()) {
            if (mProbeSession.getFrameOptions().diskLevel != DiskMemoryLevel.Normal) {
                return;
            }
            long timestamp = System.currentTimeMillis();

            SessionManager manager = SessionManager.getInstance();
            int orientation = manager.getDeviceInfo().getOrientation(manager.getApplication());
            PlaneInfo info = mProbeSession.getPlaneInfo();
            ByteBuffer buffer = mProbeSession.getPixelBuffer();
            // In SingleFrame mode processFrame only evaluates the trigger conditions, without
            // WindowFocusCondition, and posts no events or callbacks.
            if (mFrameSkipper.processFrame(info, buffer, false, timestamp, orientation, false, RecordingMode.SingleFrame)) {
                return;
            }

            // Privacy rectangles are painted into the capturer's buffer in place, so the stored
            // frame already hides them.
            if (applyPrivacyRects(buffer, info.getRowStride(), info.getHeight(), timestamp, orientation, RecordingMode.SingleFrame) == ScreenCoverage.WholeScreen) {
                return;
            }

            int orientationRaw = SessionManager.getInstance().getDeviceInfo().getOrientation(SessionManager.getInstance().getApplication());
            // The row stride is kept with the buffer because getLastFrame derives padding from it.
            setLastFrameBuffer(new FrameBuffer(mProbeSession.getPixelBuffer(), info.getRowStride()));
            SdkPreferences preferences = SessionManager.getInstance().getSessionStore();
            preferences.setHaveScreenshot(true);
            preferences.setScreenshotOrientation(orientationRaw);
            // Marking the frame independent makes getLastFrame use single-frame size and offset.
            preferences.setScreenshotIndependent(true);
        }
    }

    /**
     * Runs under mLock so the frame callback and the held-frame and rotation runnables cannot
     * write to the encoder while it is finished and the state is reset.
     */
    public void stop() {
        JalvibexLogger.logInfoEvent(TAG, "ScreenCapture.stop() method called", true);

        mLock.lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The version check is needed because mProjectionHelper is null before Lollipop.
                mProjectionHelper.stopCapture();
            }
            if (mSession != null) mSession.release();
            if (mEncoder != null) {
                long frameInterval = SessionManager.getInstance().getVideoSettings().getFrameIntervalIn(TimeUnit.MILLISECONDS);
                long currentTime = System.currentTimeMillis();

                // Fallback recording uses the wall clock in microseconds; otherwise the encoder
                // reports where the fragment ends given a time one frame interval back. Example:
                // currentTime 10 000 ms and a 100 ms interval pass 9 900 000 µs; the result
                // divided by 1000, minus mLastTimestamp, is the stored duration.
                long currentTimeUsecs = usesFallbackRecording() ? currentTime * 1000 : mEncoder.getFragmentEndUs(1000 * (currentTime - frameInterval));
                updateVideoInfoItem((currentTimeUsecs / 1000) - mLastTimestamp);
                // The synthetic End event closes any open skip range, and the limit keeps later
                // events out of this recording.
                SessionManager.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(currentTime, SkipFrameEvent.Type.End).withIsSynthetic(true));
                SessionManager.getInstance().getEventRecorder().setTimestampLimit(currentTime);

                mEncoder.finish(currentTimeUsecs);
                // Clearing the encoder makes the next run's first frame create and prepare a new
                // one and open its first fragment.
                mEncoder = null;
                // onFrame returns before writing pixels in fallback mode, so a standalone
                // screenshot is taken instead.
                if (usesFallbackRecording()) {
                    saveSingleFrame();
                }
            } else if (SessionManager.getInstance().isVideoEnabled() && SessionManager.getInstance().getNoVideoReason() != NoVideoReason.LaunchedFromService) {
                saveSingleFrame();
            }
            // The blank frame buffer is dropped so the next run allocates it for the new stride
            // and height.
            mFrameBuffer = null;
            mFallbackCapture.stop();
            mFrameSkipper.reset();

            // Cancels the pending fragment rotation; with mCapturing false the runnable would
            // return anyway.
            mHandler.removeCallbacks(mStartNewFragmentRunnable);
            mCapturing = false;
            mProjectionActive = false;
            synchronized (mStateLock) {
                mPaused = false;
            }
            // -1 makes the next frame count as the first and open a new fragment.
            mLastTimestamp = -1;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Registering these lets FrameSkipper re-check mandatory conditions whenever an activity
     * resumes or stops.
     */
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        return mFrameSkipper.lifecycleListener;
    }

    /**
     * Called with the permission activity's result. When forceSystemRequest is set, no capture
     * path is started here and only the listener is notified.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void handleActivityResult(int resultCode, Intent data, boolean forceSystemRequest) {
        // start sets mVideoInfo, so a null here means no start preceded this result and nothing is
        // started.
        if (mVideoInfo == null) {
            JalvibexLogger.logInfo(TAG, "handleActivityResult: (mVideoInfo == null)");
            return;
        }

        boolean projectAcquired = false;
        if (!forceSystemRequest) {
            projectAcquired = mProjectionHelper.acquireProjection(resultCode, data);
            // A refused projection only overwrites the no-video reason while it is still at its
            // initial value, so an earlier specific reason is kept.
            if (!projectAcquired && SessionManager.getInstance().getNoVideoReason().isInitial()) {
                SessionManager.getInstance().setNoVideoReason(NoVideoReason.UserDisabled);
            }

            VideoRecordingType type = SessionManager.getInstance().getVideoRecordingType();
            // Uses the session's recording type, not a hint, to judge whether stored fragments
            // still match.
            removeStaleFragments(type.hasVideo());

            mLock.lock();
            try {
                if (projectAcquired) {
                    // mProjectionActive switches usesFallbackRecording to the projection rule
                    // before the first projected frame arrives.
                    mCapturing = true;
                    mProjectionActive = true;
                    mProjectionHelper.startCapture(mHandler);
                } else if (type == VideoRecordingType.ViewDrawingCache) {
                    startSession();
                } else {
                    mFallbackCapture.start();
                }
            } finally {
                mLock.unlock();
            }
        }

        if (mListener != null) {
            mListener.onCaptureStateChanged();
        }
    }

    /**
     * Schedules removal of the current generation's fragments when they no longer fit this run:
     * their has-video flag or orientation differs, or a removal was requested. Only the first
     * entry of the set is examined.
     */
    private void removeStaleFragments(boolean hasVideo) {
        Orientation currentOrientation = SessionManager.getInstance().getVideoSettings().getOrientation();
        Set<Map.Entry<String, VideoInfoItem>> entrySet = mVideoInfo.getEntries();
        @SuppressWarnings("unchecked")
        Map.Entry<String, VideoInfoItem>[] entries = new Map.Entry[entrySet.size()];

        if (entrySet.size() > 0) {
            // toArray fills the presized array, and element 0 is the first entry in the set's
            // iteration order.
            VideoInfoItem item = entrySet.toArray(entries)[0].getValue();

            boolean needRemovalByHasVideo = item.HasVideo != hasVideo;
            boolean needRemovalByOrientation = !isSameOrientation(item.Orientation, currentOrientation);
            if (needRemovalByHasVideo || needRemovalByOrientation || mRemoveExistingFragments) {
                // mark all existing fragments of the current generation for removal
                ResourceStore mediaStore = SessionManager.getInstance().getMediaStore();
                JalvibexLogger.logInfo(TAG,
                        "Start to remove existing fragments in current generation " + mediaStore.getGeneration() +
                        "; mRemoveExistingFragments: " + mRemoveExistingFragments +
                        "; HasVideo differs: " + needRemovalByHasVideo);

                // Removal is requested with a cut-off one millisecond before now.
                mediaStore.scheduleFragmentRemoval(SessionManager.getInstance().getVideoSettings().getFormat(), System.currentTimeMillis() - 1, true);
            }
        }

        // The request flag is cleared even when there were no entries.
        mRemoveExistingFragments = false;
    }

    /**
     * Null and Mixed count as the same orientation in either order; any other pair must be
     * identical, e.g. null and null match, Mixed and a fixed orientation do not.
     */
    private static boolean isSameOrientation(Orientation h1, Orientation h2) {
        if ((h1 == null && h2 == Orientation.Mixed) || (h1 == Orientation.Mixed && h2 == null)) {
            return true;
        }
        return h1 == h2;
    }

    /**
     * Stores the duration on the item keyed by the encoder's current output path and writes it
     * back through put. Returns null when there is no encoder or path, otherwise the lookup
     * result, which may be null after a logged warning.
     */
    private VideoInfoItem updateVideoInfoItem(long duration) {
        String fileName = mEncoder == null ? null : mEncoder.getOutputPath();
        if (fileName != null) {
            VideoInfoItem item = mVideoInfo.get(fileName);
            if (item == null) {
                JalvibexLogger.logWarning(TAG, "Didn't find VideoInfoItem for path [" + fileName + "] in updateVideoInfoItem() method. durationMs = " + duration);
            } else {
                item.DurationMs = duration;
                mVideoInfo.put(fileName, item);
            }

            return item;
        }
        return null;
    }

    /**
     * Closes the running fragment's duration, creates the encoder on the first call, aligns the
     * start time to the encoder, registers a VideoInfoItem keyed by the fragment path, opens the
     * event files and re-arms the rotation timer. Returns the aligned start time, which callers
     * use in place of their own timestamp.
     */
    private long startNewFragment(long timestamp) throws IOException, JalvibexException {
        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
        EventRecorder eventRecorder = SessionManager.getInstance().getEventRecorder();

        boolean firstFragment = mEncoder == null;
        if (!firstFragment) {
            updateVideoInfoItem(timestamp - mLastTimestamp);
            // Disk level is refreshed between fragments, so later checks of it see the new level.
            SessionManager.getInstance().updateDiskMemoryLevel(false);
        }

        if (mEncoder == null) {
            mEncoder = new MediaCodecHelper();
            // prepare reads mLastFrameInfo and mBufferCapacity, which onFrame sets before calling
            // here; in fallback mode the encoder is created but not prepared.
            if (!usesFallbackRecording()) {
                mEncoder.prepare(videoSettings, mLastFrameInfo.getRowStride(), mBufferCapacity);
            }
        } else if (!usesFallbackRecording()) {
            // Example: timestamp 5000 ms and a 100 ms frame interval pass 4 900 000 µs; the
            // encoder's fragment start, divided by 1000, becomes the timestamp used for the path,
            // item and events.
            long timestampUs = 1000 * (timestamp - videoSettings.getFrameIntervalIn(TimeUnit.MILLISECONDS));
            timestamp = mEncoder.getFragmentStartUs(timestampUs) / 1000;
        }

        String fileName = SessionManager.getInstance().getMediaStore().getVideoFragmentPath(timestamp, videoSettings.getFormat(), true);
        VideoInfoItem item = new VideoInfoItem(timestamp, true, videoSettings.getOrientation(), SessionManager.getInstance().getDiskMemoryLevel());

        // Registered before any frame is written, so updateVideoInfoItem can find it by path when
        // the fragment closes.
        mVideoInfo.put(fileName, item);

        mEncoder.setOutputPath(fileName);
        // The event files are opened with the same path and start time as the video fragment.
        eventRecorder.openFiles(fileName, timestamp, firstFragment);

        mLastTimestamp = timestamp;

        // Removing before posting keeps one rotation pending, and every new fragment pushes it
        // back. Example: a key-frame interval of 2 gives Math.round(2 × 1000 × 1.1) = 2200 ms.
        mHandler.removeCallbacks(mStartNewFragmentRunnable);
        long timeoutInMs = Math.round(videoSettings.getKeyFrameInterval() * 1000L * 1.1);
        mHandler.postDelayed(mStartNewFragmentRunnable, timeoutInMs);

        return timestamp;
    }

    /**
     * With projection active, fallback applies when the no-video reason's recording type is not
     * MediaProjection; otherwise it applies only for UnsupportedDevice.
     */
    private boolean usesFallbackRecording() {
        return mProjectionActive
                ? SessionManager.getInstance().getNoVideoReason().getVideoRecordingType() != VideoRecordingType.MediaProjection
                : SessionManager.getInstance().getNoVideoReason() == NoVideoReason.UnsupportedDevice;
    }

    /**
     * Lazily builds the zero-filled frame that writeLastFrame encodes as a blank; it is reused
     * until stop clears it. Example: stride 4352 and height 1920 give 8 355 840 bytes. The put
     * leaves the position at the end, which is why writeLastFrame rewinds.
     */
    private ByteBuffer allocateFrameBuffer(int stride) {
        if (mFrameBuffer == null) {
            int capacity = stride * SessionManager.getInstance().getVideoSettings().getCurrentSize().getHeight();
            mFrameBuffer = ByteBuffer.allocateDirect(capacity);
            mFrameBuffer.put(new byte[capacity]);
        }

        return mFrameBuffer;
    }

    /**
     * Reallocates only when there is no buffer or its int capacity is below count; the array
     * matches that capacity of count × 2 ints, and native byte order lays the ints out in the
     * platform's order.
     */
    private void ensureRectBuffers(int count) {
        final int integerBytes = Integer.SIZE / Byte.SIZE;

        if (mRectBuffer == null || mRectBuffer.capacity() < count) {
            mRectBuffer = ByteBuffer.allocateDirect(count * integerBytes * 2)
                                    .order(ByteOrder.nativeOrder())
                                    .asIntBuffer();
            mRectArray = new int[count * 2];
        }
    }

    /**
     * Scratch list for the frame's rectangles, cleared at the start of each applyPrivacyRects
     * call.
     */
    private final List<Rect> dirtyRects = new ArrayList<>();
    /**
     * Its lifecycle listener is what getActivityLifecycleCallbacks hands out.
     */
    private final FrameSkipper mFrameSkipper = new FrameSkipper();

    /**
     * The first call, while mLastRotation is -1, never reports a change.
     */
    private boolean hasOrientationChanged(int rotationDegrees) {
        // Example: -1 then 90 gives false, 90 then 90 false, 90 then 180 true; the stored value is
        // updated either way.
        boolean result = !(mLastRotation == -1 || mLastRotation == rotationDegrees);
        mLastRotation = rotationDegrees;

        return result;
    }

    /**
     * Paints the state monitor's covered rectangles into the frame buffer and returns the coverage
     * kind; a failed paint is reported as WholeScreen so callers blank the frame.
     */
    private ScreenCoverage applyPrivacyRects(ByteBuffer buffer, int rowStride, int height, long timestamp, int orientation, RecordingMode recordingMode) {
        // Coverage is gathered over the 150 ms (2 × 75) ending at the frame's timestamp; the last
        // argument is true when projection is not active.
        final CoverageResult result = SessionManager.getInstance().getStateMonitor().getCoverage(timestamp - 2 * 75, timestamp, orientation, !mProjectionActive);
        // With the whole screen covered or nothing to hide, the buffer is left untouched.
        if (result.coverage == ScreenCoverage.WholeScreen || CollectionUtils.isEmpty(result.rects)) {
            return result.coverage;
        }

        dirtyRects.clear();
        for (CoveredRect coveredRect : result.rects) {
            final Rect rect = new Rect();
            computeRect(coveredRect, rect, orientation, recordingMode);

            // Rectangles that RectUtils treats as points are not painted.
            if (!RectUtils.isPoint(rect)) {
                dirtyRects.add(rect);
            }
        }

        if (dirtyRects.size() > 0) {
            // Overlapping rectangles are merged before painting.
            final List<Rect> mergedRects = RectUtils.mergeRects(dirtyRects);

            // Four ints per rectangle are written below, in the order left, right, top, bottom.
            ensureRectBuffers(mergedRects.size() * 4);
            int i = 0;
            for (final Rect rect : mergedRects) {
                mRectArray[i++] = rect.left;
                mRectArray[i++] = rect.right;
                mRectArray[i++] = rect.top;
                mRectArray[i++] = rect.bottom;
            }
            // The int buffer is rewound so the array is written from index 0 each frame.
            mRectBuffer.rewind();
            mRectBuffer.put(mRectArray);

            // The native routine paints into the buffer in place; a null result is reported as
            // full coverage.
            if (VideoUtilities.coverRects(buffer, buffer.capacity(), mRectBuffer, mergedRects.size(), rowStride, height) == null) {
                return ScreenCoverage.WholeScreen;
            }
        }

        return result.coverage;
    }

    /**
     * Turns a screen-space rectangle into frame coordinates: clip to the real display, apply the
     * optional extra bounds and touch point, shift by the top offset, divide by the frame scale
     * and add the orientation offset.
     */
    private void computeRect(CoveredRect coveredRect, Rect rect, int orientation, RecordingMode recordingMode) {
        Application application = SessionManager.getInstance().getApplication();
        DeviceInfoProvider infoProvider = SessionManager.getInstance().getDeviceInfo();
        DisplayMetrics realDisplayMetrics = infoProvider.getRealDisplayMetrics(application);
        // A rectangle starting beyond the display's right or bottom edge becomes empty.
        if (coveredRect.value.left > realDisplayMetrics.widthPixels ||
                coveredRect.value.top > realDisplayMetrics.heightPixels)
        {
            rect.set(0, 0, 0, 0);
        } else {
            float scale = infoProvider.getScale(application, recordingMode);
            int bottom = Math.min(realDisplayMetrics.heightPixels - 1, coveredRect.value.bottom);
            // rectBottom and rectRight, when present, cap the edges further.
            bottom = coveredRect.rectBottom == null ? bottom : Math.min(bottom, coveredRect.rectBottom);
            int right = Math.min(realDisplayMetrics.widthPixels - 1, coveredRect.value.right);
            right = coveredRect.rectRight == null ? right : Math.min(right, coveredRect.rectRight);

            int deviceOffset = coveredRect.topOffset == null ? 0 : coveredRect.topOffset;
            int top = coveredRect.value.top - deviceOffset;
            // A touch point below the top raises the top edge to it; touchX does the same for the
            // left edge unless clippedLeft is set.
            top = coveredRect.touchY == null ? top : Math.max(coveredRect.touchY - deviceOffset, top);
            int left = coveredRect.touchX == null || coveredRect.clippedLeft
                    ? coveredRect.value.left
                    : Math.max(coveredRect.touchX, coveredRect.value.left);

            // Example, portrait: scale 2.0, offset 30, left 200, right 600, top 300, bottom 900
            // and topOffset 50 give left 100 + 30 = 130, right 330, top 125, bottom 450.
            final int orientationOffset = infoProvider.getOffset(application, recordingMode);
            // Landscape shifts rows by the offset; portrait shifts columns, matching the crop in
            // getLastFrame.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rect.left = Math.round((float)left / scale);
                rect.right = Math.round((float)right / scale);
                rect.top = Math.round((float)top / scale) + orientationOffset;
                rect.bottom = Math.round((float)bottom / scale) + orientationOffset;
            } else {
                rect.left = Math.round((float)left / scale) + orientationOffset;
                rect.right = Math.round((float) right / scale) + orientationOffset;
                rect.top = Math.round((float) top / scale);
                rect.bottom = Math.round((float) bottom / scale);
            }
        }
    }

    /**
     * Keeps the encoder's last frame as the screenshot; marking it not independent makes
     * getLastFrame use video size and offset.
     */
    private void saveFrameWithFragment(int rowStride) {
        int orientationRaw = SessionManager.getInstance().getDeviceInfo().getOrientation(SessionManager.getInstance().getApplication());
        setLastFrameBuffer(new FrameBuffer(mEncoder.getLastFrameBuffer(), rowStride));
        SdkPreferences preferences = SessionManager.getInstance().getSessionStore();
        preferences.setHaveScreenshot(true);
        preferences.setScreenshotOrientation(orientationRaw);
        preferences.setScreenshotIndependent(false);
    }

    /**
     * Runs at start and after every blank frame, so getLastFrame returns null while the recording
     * shows a blank.
     */
    private void clearLastFrame() {
        SdkPreferences preferences = SessionManager.getInstance().getSessionStore();
        preferences.setHaveScreenshot(false);
        setLastFrameBuffer(null);
    }

    private void setLastFrameBuffer(final FrameBuffer frameBuffer) {
        synchronized (mBitmapLock) {
            mLastFrameBuffer = frameBuffer;
            // the cached bitmap shows the previous frame; a caller may still hold it
            mLastBitmap = null;
        }
    }

    /**
     * Encodes the zero-filled buffer at the timestamp in microseconds (ms × 1000), publishes
     * isPaused through setPaused and clears the stored screenshot.
     */
    private void writeLastFrame(long timestamp, boolean isPaused) {
        setPaused(isPaused);
        final ByteBuffer buffer = allocateFrameBuffer(mLastFrameInfo.getRowStride());
        // Rewound because allocateFrameBuffer's first fill leaves the position at the end.
        buffer.rewind();
        mEncoder.encodeFrame(buffer, 1000 * timestamp);

        clearLastFrame();
    }

    /**
     * Encodes real pixels, clears the paused state and keeps the frame as the screenshot.
     */
    private void writeFrame(long timestamp, ByteBuffer buffer, int rowStride) {
        setPaused(false);
        mEncoder.encodeFrame(buffer, 1000 * timestamp);

        saveFrameWithFragment(rowStride);
    }

    /**
     * True until startNewFragment sets mLastTimestamp, and again after stop.
     */
    boolean isFirstFrame() {
        return mLastTimestamp == -1;
    }

    /**
     * Decides whether a frame is held back and writes held frames later on the handler thread. A
     * privacy trigger keeps a covered copy and re-checks the conditions every 100 ms; frame-rate
     * throttling keeps the newest copy and writes it after one frame duration.
     */
    private class FrameSkipper {
        /**
         * Evaluated in this order on every applyStrategies call.
         */
        private final List<TriggerCondition> strategies = new ArrayList<>();
        /**
         * Conditions that fired on their last evaluation; checkStrategies removes them as they
         * stop firing, and an empty set lets the held frame be written.
         */
        private final HashSet<TriggerCondition> activeStrategies = new HashSet<>();
        /**
         * Timestamp at which the held frame is written; skippedFrameRunnable may replace it with a
         * new fragment's aligned start.
         */
        private long lastFrameTime;
        private SkipMode mode;
        /**
         * Direct buffer holding the held frame's pixels, sized by the first frame copied.
         */
        private ByteBuffer frameCopy;
        /**
         * True when the held frame must be written as a blank because privacy rectangles covered
         * the whole screen.
         */
        private boolean placeholder;
        /**
         * Latest time a held-frame write was scheduled for; a new request replaces the pending one
         * only when it is later still.
         */
        private long nextCallbackTime;
        /**
         * Volatile because they are read and written from both the frame thread and the handler
         * thread.
         */
        private volatile boolean scheduled;
        private volatile boolean skipActive;
        /**
         * Time of the last frame let through or written by the frequency path.
         */
        private long lastSkippedTime;

        FrameSkipper() {
            strategies.add(new ActivityCountCondition());
            strategies.add(new WindowFocusCondition());
            strategies.add(new CloseNotOnlyDialogCondition());
            strategies.add(new RecentForegroundCondition());
            strategies.add(new DialogCloseCondition());
            strategies.add(new TouchCondition());
            strategies.add(new RecentEventCondition());
            strategies.add(new RecentInputCondition());
            strategies.add(new RecentTouchCondition());
        }

        /**
         * Frames arriving within one frame duration of the last accepted frame are held back. Only
         * the first held-back frame schedules a delayed write; later ones replace the held-back
         * copy, so the write shows the latest. A new fragment always passes.
         */
        boolean shouldSkipByFrequency(long timestamp, ByteBuffer buffer, boolean newFragment) {
            // Example: with a 100 ms frame duration, a frame at 1000 passes and sets
            // lastSkippedTime; one at 1040 is held and schedules a write 100 ms later; one at 1080
            // replaces the copy, so the write shows the 1080 frame.
            long frameDuration = FrameRate.getFrameDurationMs(SessionManager.getInstance().getVideoSettings().getFrameRateMode(), 100);
            if (!newFragment && timestamp - lastSkippedTime < frameDuration) {
                lastFrameTime = timestamp;
                copyFrame(buffer);
                if (mode != SkipMode.FramesFrequency) {
                    scheduleSkippedFrame(frameDuration);
                    mode = SkipMode.FramesFrequency;
                }
                return true;
            }

            // Only frames that pass move the reference point, so throttling measures from the last
            // written frame.
            lastSkippedTime = timestamp;
            return false;
        }

        /**
         * In Video mode a trigger flushes any pending throttled frame, stores a privacy-covered
         * copy, records Start/End skip events on changes and keeps re-checking every 100 ms. A
         * true result tells onFrame not to write the frame itself.
         */
        boolean processFrame(PlaneInfo info, ByteBuffer buffer, boolean orientationChanged, long timestamp, int orientation, boolean isFirstFrame, RecordingMode recordingMode) {
            InputHistory stateMonitor = SessionManager.getInstance().getStateMonitor();
            boolean result = applyStrategies(stateMonitor, orientationChanged, isFirstFrame, recordingMode);

            // SingleFrame callers only need the verdict: no copy, event or callback.
            switch (recordingMode) {
                case SingleFrame:
                    return result;
            }

            if (result) {
                if (mode == SkipMode.FramesFrequency && scheduled) {
                    mHandler.removeCallbacks(skippedFrameRunnable);
                    // The throttled frame is written now, on this thread, before privacy mode
                    // takes over; onFrame already holds mLock, and the runnable's own lock call
                    // succeeds because ReentrantLock is reentrant.
                    skippedFrameRunnable.run();
                }

                writePrivacyFrame(info, buffer, timestamp, orientation);
                mode = SkipMode.Privacy;
            }

            // An event is recorded only on a change, so a run of skipped frames yields one Start
            // and one End.
            if (skipActive != result) {
                SkipFrameEvent.Type type = result
                        ? SkipFrameEvent.Type.Start
                        : SkipFrameEvent.Type.End;

                SessionManager.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(timestamp, type));
            }

            if (result) {
                mHandler.removeCallbacks(strategyCheck);
                // Re-posting keeps a single re-check pending, 100 ms after the latest triggered
                // frame.
                mHandler.postDelayed(strategyCheck, 100);
            }

            skipActive = result;
            return result;
        }

        /**
         * Called when a frame is written directly or blanked: pending callbacks are cancelled
         * while one is scheduled, and an open skip range is closed with an End event at the
         * current time.
         */
        void reset() {
            // The strategy re-check is cancelled only inside this branch, that is while a
            // held-frame write is scheduled.
            if (scheduled) {
                mHandler.removeCallbacks(skippedFrameRunnable);
                mHandler.removeCallbacks(strategyCheck);
                scheduled = false;
            }

            activeStrategies.clear();
            if (skipActive) {
                skipActive = false;
                SessionManager.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(System.currentTimeMillis(), SkipFrameEvent.Type.End));
            }
            mode = null;
        }

        public boolean isScheduled() {
            return scheduled;
        }

        /**
         * Every condition is evaluated, not just up to the first that fires, so activeStrategies
         * lists all firing ones; WindowFocusCondition is left out in SingleFrame mode.
         */
        private boolean applyStrategies(InputHistory stateMonitor, boolean orientationChanged, boolean isFirstFrame, RecordingMode recordingMode) {
            boolean result = false;

            for (TriggerCondition strategy : strategies) {
                switch (recordingMode) {
                    case SingleFrame:
                        if (strategy instanceof WindowFocusCondition) {
                            continue;
                        }
                }

                if (strategy.shouldTrigger(stateMonitor, SessionManager.getInstance().getRecordingGate(), isFirstFrame, orientationChanged)) {
                    activeStrategies.add(strategy);
                    result = true;
                } else {
                    activeStrategies.remove(strategy);
                }
            }

            return result;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private void writePrivacyFrame(PlaneInfo info, ByteBuffer buffer, long timestamp, int orientation) {
            // Recorded so the delayed write uses this frame's time.
            lastFrameTime = timestamp;
            if (applyPrivacyRects(buffer, info.getRowStride(), info.getHeight(), timestamp, orientation, RecordingMode.Video) == ScreenCoverage.WholeScreen) {
                // A whole-screen result keeps no pixels; the delayed write becomes a blank.
                placeholder = true;
            } else {
                copyFrame(buffer);
            }
        }

        /**
         * The first source sets the copy's capacity; later sources must not be larger, or put
         * throws BufferOverflowException. Both buffers are rewound so the whole frame is copied
         * from the start.
         */
        private void copyFrame(ByteBuffer source) {
            placeholder = false;
            if (frameCopy == null) {
                frameCopy = ByteBuffer.allocateDirect(source.capacity());
            }

            source.rewind();
            frameCopy.rewind();
            frameCopy.put(source);
        }

        /**
         * Example: a write pending for time 2100 is not replaced by a request for 2050, but a
         * request for 2150 cancels it and posts a new one.
         */
        private void scheduleSkippedFrame(long timeoutInMs) {
            long callbackTime = System.currentTimeMillis() + timeoutInMs;
            if (callbackTime > nextCallbackTime) {
                nextCallbackTime = callbackTime;
                mHandler.removeCallbacks(skippedFrameRunnable);
                mHandler.postDelayed(skippedFrameRunnable, timeoutInMs);
                scheduled = true;
            }
        }

        /**
         * Re-evaluates the conditions still active and drops those that stopped firing; on a
         * lifecycle event only mandatory ones are re-evaluated and the rest are kept. When none
         * remain, the held frame is written 100 ms later.
         */
        private void checkStrategies(boolean lifecycle) {
            // Nothing is held for privacy, so there is nothing to release.
            if (activeStrategies.isEmpty()) {
                return;
            }

            SessionManager manager = SessionManager.getInstance();
            Iterator<TriggerCondition> iterator = activeStrategies.iterator();

            while (iterator.hasNext()) {
                TriggerCondition strategy = iterator.next();
                if ((lifecycle && !strategy.isMandatory()) || strategy.shouldTrigger(manager.getStateMonitor(), manager.getRecordingGate(), false, false)) {
                    continue;
                }

                iterator.remove();
            }

            if (activeStrategies.isEmpty()) {
                scheduleSkippedFrame(100);
            }
        }

        /**
         * Both events post the same check to the handler thread, where the other skipper callbacks
         * run.
         */
        private final ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                mHandler.post(lifecycleCheck);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mHandler.post(lifecycleCheck);
            }
        };
        /**
         * Posted by processFrame while a trigger is active; errors are logged so the handler
         * thread keeps running.
         */
        private final Runnable strategyCheck = new Runnable() {
			@Override
			public void run() {
                try {
                    checkStrategies(false);
                } catch (final Exception | OutOfMemoryError e) {
                    JalvibexLogger.logError(TAG, "Failed to check strategies.", e);
                }
			}
		};
        /**
         * Lifecycle variant: only mandatory conditions are re-evaluated.
         */
        private final Runnable lifecycleCheck = new Runnable() {
            @Override
            public void run() {
                try {
                    checkStrategies(true);
                } catch (final Exception | OutOfMemoryError e) {
                    JalvibexLogger.logError(TAG, "Failed to handle activity lifecycle event.", e);
                }
            }
        };
        /**
         * Writes the held frame under mLock, after opening a new fragment if none is open or the
         * key-frame interval has passed, and only at Normal disk level. Then it clears the
         * scheduled flag and, after a privacy hold, closes the skip range and stops re-checking.
         */
        private final Runnable skippedFrameRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    mLock.lock();
                    try {
                        if (!mCapturing) return;

                        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
                        // The key-frame interval is scaled by 1000 to compare with a millisecond
                        // difference: an interval of 2 opens a new fragment 2000 ms after the last
                        // start.
                        if (isFirstFrame() || lastFrameTime - mLastTimestamp >= videoSettings.getKeyFrameInterval() * 1000) {
                            lastFrameTime = startNewFragment(lastFrameTime);
                        }

                        if (SessionManager.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Normal) {
                            if (placeholder) {
                                writeLastFrame(lastFrameTime, true);
                            } else {
                                writeFrame(lastFrameTime, frameCopy, mLastFrameInfo.getRowStride());
                                // The written frame becomes the throttling reference so the next
                                // frame is measured from it.
                                lastSkippedTime = lastFrameTime;
                            }

                            JalvibexLogger.logInfo(TAG, "mEncoderSkippedFrameRunnable executed with timestamp: " + lastFrameTime + "; isPlaceholder: " + placeholder);
                        }
                    } finally {
                        mLock.unlock();
                    }

                    // Cleared after the lock is released; until then isScheduled keeps
                    // mStartNewFragmentRunnable from opening its own fragment.
                    scheduled = false;
                    if (mode == SkipMode.Privacy) {
                        SessionManager.getInstance().getEventRecorder().addSkippedFrame(new SkipFrameEvent(lastFrameTime, SkipFrameEvent.Type.End));
                        mHandler.removeCallbacks(strategyCheck);
                    }
                    mode = null;
                } catch (final Exception | OutOfMemoryError e) {
                    JalvibexLogger.logError(TAG, "mEncoderSkippedFrameRunnable failed", e);
                }
            }
        };

    }

    /**
     * Shared with SessionManager; held around the encoder, the fragment state and mCapturing
     * across the frame thread, the handler thread and the public start/stop calls.
     */
    private final ReentrantLock mLock;
    private final Handler mHandler;
    private final FragmentSwitcher mFallbackCapture;
    /**
     * Held only around mPaused.
     */
    private final Object mStateLock = new Object();
    /**
     * Held while getLastFrame reads the saved frame and while setLastFrameBuffer replaces it.
     */
    private final Object mBitmapLock = new Object();
    /**
     * Receives frames from the session and projection capturers. Under mLock it may open a
     * fragment, then picks one outcome: return without writing, write a blank, let FrameSkipper
     * hold the frame, or encode it.
     */
    private final FrameSink mFrameCallback = new FrameSink() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onFrame(ByteBuffer buffer, PlaneInfo info, FrameOptions options, long timestamp, boolean frameMissing) throws IOException, JalvibexException {
            SessionManager manager = SessionManager.getInstance();
            VideoSettings videoSettings = manager.getVideoSettings();

            mLock.lock();
            try {
                if (!mCapturing) return;

                // The first non-null buffer's capacity is kept for encoder preparation in
                // startNewFragment.
                if (mBufferCapacity == 0 && buffer != null) {
                    mBufferCapacity = buffer.capacity();
                }

                // Set before startNewFragment, whose encoder preparation reads its row stride.
                mLastFrameInfo = info;
                boolean isFirstFrame = isFirstFrame();
                // Example: with a key-frame interval of 2 and a fragment started at 10 000, a
                // frame at 12 000 or later opens a new fragment.
                boolean forceNewFragment = isFirstFrame || timestamp - mLastTimestamp >= videoSettings.getKeyFrameInterval() * 1000;
                if (forceNewFragment) {
                    // The aligned start replaces the frame's own timestamp for everything below.
                    timestamp = startNewFragment(timestamp);
                }

                // Fragments and event files keep rotating in fallback mode, but no pixels are
                // encoded here.
                if (usesFallbackRecording()) {
                    return;
                }

                if (options.diskLevel != DiskMemoryLevel.Normal) {
                    return;
                }

                // The fragment was already opened above; only the first frame's pixels are
                // dropped.
                if (isFirstFrame && mProblematicDevice) {
                    return;
                }

                int rotationDegrees = manager.getDeviceInfo().getRotationDegrees(manager.getApplication());
                int orientation = manager.getDeviceInfo().getOrientation(manager.getApplication());
                // Called on every frame that gets this far so the stored rotation stays current.
                boolean hasOrientationChanged = hasOrientationChanged(rotationDegrees);

                // Frames within 700 ms of lastSkipTimestamp, which is set when the orientation
                // changes on a restricted or blanked frame, are blanked; e.g. 10 000 blanks frames
                // through 10 699.
                boolean updatedSkip = timestamp - lastSkipTimestamp < 700;
                if (options.isRestricted || updatedSkip) {
                    mFrameSkipper.reset();
                    if (hasOrientationChanged) {
                        lastSkipTimestamp = timestamp;
                    }
                    // Restricted frames alone are written blank but not paused; frames in the 700
                    // ms window are marked paused.
                    writeLastFrame(timestamp, updatedSkip);
                } else if (frameMissing || mFrameSkipper.processFrame(info, buffer, hasOrientationChanged, timestamp, orientation, isFirstFrame, RecordingMode.Video)) {
                    // frame skipped: a new fragment starts with the last encoded frame or a blank one
                    if (isFirstFrame || (forceNewFragment && !mEncoder.hasLastFrame())) {
                        writeLastFrame(timestamp, true);
                    } else if (forceNewFragment) {
                        // A new fragment whose frame is held or missing starts with a repeat of
                        // the last encoded frame; without a new fragment nothing is written here.
                        mEncoder.encodeFrame(mEncoder.getLastFrameBuffer(), 1000 * timestamp);
                    }
                } else if (applyPrivacyRects(buffer, info.getRowStride(), info.getHeight(), timestamp, orientation, RecordingMode.Video) == ScreenCoverage.WholeScreen) {
                    // Full coverage blanks the frame and marks capture paused.
                    mFrameSkipper.reset();
                    writeLastFrame(timestamp, true);
                } else if (!mFrameSkipper.shouldSkipByFrequency(timestamp, buffer, forceNewFragment)) {
                    // A frame passing throttling is written at once; reset drops any held state
                    // first.
                    mFrameSkipper.reset();
                    writeFrame(timestamp, buffer, info.getRowStride());
                }
            } finally {
                mLock.unlock();
            }
        }
    };
    /**
     * Runs when no fragment started within 1.1 key-frame intervals, as when frames stop arriving;
     * it opens a fragment at the current time and repeats the encoder's last frame in it.
     * startNewFragment re-arms it, so it repeats while capture is idle.
     */
    private final Runnable mStartNewFragmentRunnable = new Runnable() {
        @Override
        public void run() {
            long timestamp;
            mLock.lock();
            try {
                // A scheduled held-frame write opens its own fragment when needed, so this run
                // leaves rotation to it.
                if (mFrameSkipper.isScheduled()) {
                    return;
                }
                if (!mCapturing) {
                    return;
                }

                timestamp = System.currentTimeMillis();
                timestamp = startNewFragment(timestamp);

                // The fragment is opened even when disk level is not Normal; only the frame is
                // skipped.
                if (SessionManager.getInstance().getDiskMemoryLevel() != DiskMemoryLevel.Normal) {
                    return;
                }

                mEncoder.encodeFrame(mEncoder.getLastFrameBuffer(), 1000 * timestamp);

                JalvibexLogger.logInfo(TAG, "mStartNewFragmentRunnable executed with timestamp: " + timestamp);
            } catch (Exception | OutOfMemoryError e) {
                JalvibexLogger.logError(TAG, "mStartNewFragmentRunnable failed", e);
            } finally {
                mLock.unlock();
            }
        }
    };

    /**
     * Null before Lollipop.
     */
    private final ProjectionCapturer mProjectionHelper;
    private final boolean mProblematicDevice;

    /**
     * Volatile since setRemoveExistingFragments may run on a different thread from the one that
     * reads it in removeStaleFragments.
     */
    private volatile boolean mRemoveExistingFragments;
    /**
     * -1 means no fragment is open; see isFirstFrame.
     */
    private volatile long mLastTimestamp = -1;
    /**
     * Set by start; handleActivityResult returns early while it is null.
     */
    private volatile PersistentCompositeVideoInfo mVideoInfo;

    private MediaCodecHelper mEncoder;
    private Listener mListener;
    private FrameCapturer mSession;
    private FrameCapturer mProbeSession;
    private boolean mCapturing;
    /**
     * Reference for onFrame's 700 ms blanking window; 0 until first set.
     */
    private long lastSkipTimestamp;
    /**
     * 0 until the first non-null frame buffer arrives.
     */
    private int mBufferCapacity;
    /**
     * Zero-filled blank frame; see allocateFrameBuffer.
     */
    private ByteBuffer mFrameBuffer;
    /**
     * Scratch data for the native cover call, sized by ensureRectBuffers.
     */
    private int[] mRectArray;
    private IntBuffer mRectBuffer;
    /**
     * Plane layout of the latest frame; its row stride sizes the blank buffer and the held-frame
     * write.
     */
    private PlaneInfo mLastFrameInfo;
    /**
     * -1 until the first rotation is seen.
     */
    private int mLastRotation = -1;
    /**
     * True from projection acquisition until stop.
     */
    private boolean mProjectionActive;
    private boolean mPaused;
    /**
     * Bitmap returned by getLastFrame; cleared whenever the saved frame changes.
     */
    private Bitmap mLastBitmap;
    private FrameBuffer mLastFrameBuffer;

}
