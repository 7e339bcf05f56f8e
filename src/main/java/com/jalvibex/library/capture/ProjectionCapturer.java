/*
 * Captures the screen through MediaProjection into an ImageReader and hands each image to the
 * FrameSink. The order is acquireProjection(), then startCapture() to create the reader and a
 * virtual display drawing into it, then stopCapture() to release them. Images are handled on the
 * thread of the Handler passed to startCapture(). In MediaProjection recording mode the single
 * RGBA plane is sent with freshly updated FrameOptions; otherwise the image is drained and the
 * sink gets a frame with no buffer. On a format-mismatch error the session's no-video reason is
 * changed and the handler is called again for the same reader.
 */
package com.jalvibex.library.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.capture.buffer.FrameOptions;
import com.jalvibex.library.capture.buffer.PlaneInfo;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.VideoRecordingType;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.Size;

/**
 * Records the device's screen content using Media Projection API.
 */
@TargetApi(21)
class ProjectionCapturer extends Capturer {

    private static final String logTag = ProjectionCapturer.class.getSimpleName();

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private final FrameOptions options = new FrameOptions();

    ProjectionCapturer(FrameSink sink) {
        super(sink);
    }

    /**
     * Returns false when no projection data is given or the manager returns no projection. The
     * manager is fetched on the first call and kept for later ones.
     */
    public boolean acquireProjection(int resultCode, Intent projectionData) {
        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) SessionManager.getInstance().getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        mediaProjection = projectionData == null ? null : projectionManager.getMediaProjection(resultCode, projectionData);
        return mediaProjection != null;
    }

    /**
     * Requires a successful acquireProjection(), because mediaProjection is used here without a
     * null check.
     */
    public void startCapture(Handler handler) {
        int density = SessionManager.getInstance().getApplication().getResources().getDisplayMetrics().densityDpi;
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        // Frames come at the video size, letterboxed like drawn frames, so masking and the
        // screenshot crop apply to them unchanged.
        Size size = SessionManager.getInstance().getDeviceInfo().getVideoSize(SessionManager.getInstance().getApplication(), RecordingMode.Video);
        // RGBA_8888 matches the single-plane handling in the listener. The reader holds up to 3
        // images at once, so each acquired image must be closed.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), PixelFormat.RGBA_8888, 3);
        virtualDisplay = mediaProjection.createVirtualDisplay("screencap", size.getWidth(), size.getHeight(), density, flags, imageReader.getSurface(), null, handler);
        // The listener is attached after the display exists, and its callbacks run on the same
        // handler as the display.
        imageReader.setOnImageAvailableListener(imageListener, handler);
    }

    /**
     * Each resource is null-checked, so calling this without a started capture does nothing.
     * mediaProjection is stopped but its reference is kept.
     */
    public void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
                // The recording type is checked for each image, so a change of type takes effect
                // from the next frame.
                if (SessionManager.getInstance().getNoVideoReason().getVideoRecordingType() == VideoRecordingType.MediaProjection) {
                    // acquireLatestImage() skips older queued images and can return null when none
                    // is ready.
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        options.update(SessionManager.getInstance());
                        // MediaProjection case contains only one plane with merged color components.
                        sink.onFrame(planes[0].getBuffer(), new PlaneInfo(planes[0]), options, System.currentTimeMillis(), false);
                    }
                } else {
                    // The image is still taken, and closed below, so the reader keeps free slots
                    // and goes on calling back.
                    try {
                        image = reader.acquireLatestImage();
                    } catch (Exception e) {
                        // a format mismatch throws after handing the buffer back; no retry here
                    }
                    // In this branch options are not updated, so they keep the values from the
                    // last update() call.
                    sink.onFrame(null, null, options, System.currentTimeMillis(), false);
                }
            } catch (Exception | NoSuchMethodError | OutOfMemoryError e) {
                JalvibexLogger.logError(logTag, "onImageAvailable() failed", e);
                // NoSuchMethodError is caught alongside exceptions so that it reaches this check.
                if (isFormatMismatch(e)) {
                    SessionManager.getInstance().setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);
                    onImageAvailable(reader);
                }
            } finally {
                // Closing in finally covers both branches and the error path, freeing the reader
                // slot for the next callback.
                if (image != null) {
                    try {
                        image.close();
                    } catch (Exception e) {
                        JalvibexLogger.logError(logTag, "Failed to close image", e);
                    }
                }
            }
        }
    };

    private static boolean isFormatMismatch(Throwable e) {
        // Matches by the text of the exception message. Any NoSuchMethodError counts as a mismatch
        // whatever its message.
        return (e.getMessage() != null && e.getMessage().contains("doesn't match the ImageReader's configured buffer format")) || e instanceof NoSuchMethodError;
    }
}
