package com.jalvibex.library.encode.mediacodec;

import android.annotation.TargetApi;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H.264 encoder over MediaCodec and MediaMuxer. Frames come as RGBA of the video size with rows
 * padded to the row stride; they are converted to YUV 4:2:0 and each output file is a complete MP4.
 * Every file gets its own codec session, so it starts with a key frame and is finalized on its own.
 * File time counts from the file's first frame, which is shown from the start of the file; a file
 * opened with start() counts from 0. Frames whose time is not after the previous one are dropped,
 * since the muxer needs rising timestamps.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaCodecHelper {
    private static final String TAG = MediaCodecHelper.class.getSimpleName();
    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private Size size;
    private int rowStride;
    private int frameRate;
    private int keyFrameInterval;
    private ByteBuffer lastFrame;
    private boolean hasLastFrame;
    private byte[] rgba;
    private byte[] yPlane, uPlane, vPlane;

    private String outputPath;
    private MediaCodec codec;
    private int colorFormat;
    private MediaMuxer muxer;
    private int trackIndex = -1;
    private long baseUs = -1;
    private long lastPtsUs = -1;
    private long fragmentEndUs = -1;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public void prepare(VideoSettings settings, int rowStride, int bufferCapacity) {
        size = settings.getCurrentSize();
        frameRate = settings.getFrameRate();
        keyFrameInterval = settings.getKeyFrameInterval();
        this.rowStride = rowStride;

        int width = size.getWidth(), height = size.getHeight();
        // Large enough for a bitmap of stride by height, which the screenshot is copied into.
        lastFrame = ByteBuffer.allocateDirect(Math.max(bufferCapacity, rowStride * height));
        rgba = new byte[lastFrame.capacity()];
        yPlane = new byte[width * height];
        uPlane = new byte[(width / 2) * (height / 2)];
        vPlane = new byte[uPlane.length];
    }

    /**
     * Opens a single output file whose time starts at 0.
     */
    public void start(String path) throws IOException {
        setOutputPath(path);
        baseUs = 0;
    }

    /**
     * Finalizes the current file, ending it at the fragment bound, and continues in the new one.
     * Without prepare only the path is kept.
     */
    public void setOutputPath(String path) throws IOException {
        closeFile(fragmentEndUs);
        outputPath = path;
        baseUs = -1;
        lastPtsUs = -1;
        fragmentEndUs = -1;
        if (size != null) {
            startCodec();
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * The current file ends where the next one starts, never before its last frame.
     */
    public long getFragmentStartUs(long requestedUs) {
        fragmentEndUs = Math.max(requestedUs, lastPtsUs);
        return fragmentEndUs;
    }

    public long getFragmentEndUs(long requestedUs) {
        return Math.max(requestedUs, lastPtsUs);
    }

    public ByteBuffer getLastFrameBuffer() {
        return lastFrame;
    }

    public boolean hasLastFrame() {
        return hasLastFrame;
    }

    public void encodeFrame(ByteBuffer frame, long presentationTimeUs) {
        encodeFrame(frame, 0, presentationTimeUs);
    }

    public void encodeFrame(ByteBuffer frame, int offset, long presentationTimeUs) {
        if (size == null || frame == null || codec == null) {
            return;
        }

        ByteBuffer source = frame.duplicate();
        source.clear();
        source.position(offset);
        int length = Math.min(source.remaining(), rgba.length);
        source.get(rgba, 0, length);
        if (frame != lastFrame) {
            lastFrame.clear();
            lastFrame.put(rgba, 0, length);
        }
        hasLastFrame = true;

        if (lastPtsUs >= 0 && presentationTimeUs <= lastPtsUs) {
            return;
        }
        if (baseUs < 0) {
            baseUs = presentationTimeUs;
        }
        long fileUs = lastPtsUs < 0 ? 0 : presentationTimeUs - baseUs;
        convertToYuv();
        queueFrame(fileUs, 0);
        lastPtsUs = baseUs + fileUs;
        drain(false);
    }

    /**
     * Ends the current file at endTimeUs and releases the codec; does nothing when no file is open.
     */
    public void finish(long endTimeUs) {
        closeFile(endTimeUs);
    }

    private void startCodec() throws IOException {
        int width = size.getWidth(), height = size.getHeight();
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        colorFormat = selectColorFormat(codec);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // The fragment is lost: no frames are encoded until the next file opens.
            JalvibexLogger.logError(TAG, "Failed to open video file " + outputPath, e);
            codec.release();
            codec = null;
        }
        trackIndex = -1;
    }

    /**
     * From Lollipop every encoder takes the flexible format through input images; before it a
     * planar or semi-planar format the codec lists is used.
     */
    private static int selectColorFormat(MediaCodec codec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        }
        for (int format : codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE).colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return format;
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * BT.601 limited range; chroma is taken from the top-left pixel of each 2x2 block.
     */
    private void convertToYuv() {
        int width = size.getWidth(), height = size.getHeight(), chromaWidth = width / 2;
        for (int row = 0; row < height; row++) {
            int p = row * rowStride;
            for (int col = 0; col < width; col++, p += 4) {
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
                yPlane[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((row & 1) == 0 && (col & 1) == 0 && col / 2 < chromaWidth) {
                    int i = (row / 2) * chromaWidth + col / 2;
                    if (i < uPlane.length) {
                        uPlane[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                        vPlane[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    }
                }
            }
        }
    }

    private void queueFrame(long fileUs, int flags) {
        int index = -1;
        for (int tries = 0; index < 0 && tries < 10; tries++) {
            index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(false);
            }
        }
        if (index < 0) {
            JalvibexLogger.logWarning(TAG, "No encoder input buffer; frame dropped at " + fileUs);
            return;
        }

        int width = size.getWidth(), height = size.getHeight();
        int frameSize = width * height * 3 / 2;
        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            frameSize = 0;
        } else {
            Image image = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputImage(index) : null;
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                copyPlane(yPlane, width, height, planes[0].getBuffer(), 0, planes[0].getRowStride(), planes[0].getPixelStride());
                copyPlane(uPlane, width / 2, height / 2, planes[1].getBuffer(), 0, planes[1].getRowStride(), planes[1].getPixelStride());
                copyPlane(vPlane, width / 2, height / 2, planes[2].getBuffer(), 0, planes[2].getRowStride(), planes[2].getPixelStride());
            } else {
                ByteBuffer input = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffer(index) : codec.getInputBuffers()[index];
                input.clear();
                copyPlane(yPlane, width, height, input, 0, width, 1);
                if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    copyPlane(uPlane, width / 2, height / 2, input, width * height, width / 2, 1);
                    copyPlane(vPlane, width / 2, height / 2, input, width * height + uPlane.length, width / 2, 1);
                } else {
                    copyPlane(uPlane, width / 2, height / 2, input, width * height, width, 2);
                    copyPlane(vPlane, width / 2, height / 2, input, width * height + 1, width, 2);
                }
            }
        }
        codec.queueInputBuffer(index, 0, frameSize, fileUs, flags);
    }

    private static void copyPlane(byte[] plane, int width, int height, ByteBuffer target, int offset, int rowStride, int pixelStride) {
        for (int row = 0; row < height; row++) {
            int start = offset + row * rowStride;
            if (pixelStride == 1) {
                target.position(start);
                target.put(plane, row * width, width);
            } else {
                for (int col = 0; col < width; col++) {
                    target.put(start + col * pixelStride, plane[row * width + col]);
                }
            }
        }
    }

    /**
     * Moves encoded output into the muxer. At the end of the stream it waits up to about a second
     * for the codec's last buffers.
     */
    private void drain(boolean endOfStream) {
        int idleTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleTries > 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer();
            } else if (index >= 0) {
                ByteBuffer data = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer(index) : codec.getOutputBuffers()[index];
                // Codec config data travels in the output format's csd buffers.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    if (trackIndex < 0) {
                        startMuxer();
                    }
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxer() {
        if (trackIndex < 0) {
            trackIndex = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
        }
    }

    /**
     * The muxer gives the closing sample the interval before it, so the last frame is repeated
     * halfway between its time and endUs for the track to end at endUs.
     */
    private void closeFile(long endUs) {
        if (codec == null) {
            return;
        }
        try {
            long repeatUs = (lastPtsUs + endUs) / 2;
            if (lastPtsUs >= 0 && repeatUs > lastPtsUs) {
                queueFrame(repeatUs - baseUs, 0);
                lastPtsUs = repeatUs;
            }
            queueFrame(Math.max(0, lastPtsUs - baseUs), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
            if (trackIndex >= 0) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            JalvibexLogger.logError(TAG, "Failed to finish video file " + outputPath, e);
        } finally {
            codec.release();
            muxer.release();
            codec = null;
            muxer = null;
            trackIndex = -1;
        }
    }

    /**
     * Largest candidate, by area, that an H.264 encoder supports; null when none is known.
     */
    public static Size getMaxSupportedSize(List<Size> candidates) {
        Size result = null;
        for (Size size : getSupportedSizes(candidates)) {
            if (result == null || size.getWidth() * size.getHeight() > result.getWidth() * result.getHeight()) {
                result = size;
            }
        }
        return result;
    }

    /**
     * The candidates, in their order, that an H.264 encoder supports.
     */
    public static List<Size> getSupportedSizes(List<Size> candidates) {
        List<Size> result = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return result;
        }

        List<MediaCodecInfo.VideoCapabilities> encoders = new ArrayList<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MIME_TYPE)) {
                encoders.add(info.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities());
            }
        }

        for (Size size : candidates) {
            for (MediaCodecInfo.VideoCapabilities capabilities : encoders) {
                if (capabilities != null && capabilities.isSizeSupported(size.getWidth(), size.getHeight())) {
                    result.add(size);
                    break;
                }
            }
        }
        return result;
    }
}
