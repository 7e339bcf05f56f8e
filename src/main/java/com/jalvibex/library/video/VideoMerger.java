/*
 * Glues recorded MP4 video fragments into one file whose length ends up near a requested duration
 * in milliseconds. When no usable video exists, it instead reports a time range and fragment list
 * without writing any file. Fragments are first filtered against the per-path info map and trimmed
 * to the run after the last oversized time gap. The video track of each surviving file is loaded
 * with mp4parser and the newest fragments covering the duration are kept. Gaps between them, and a
 * broken last file, are filled with encoded single black frames, and the appended track is cropped
 * at a key frame before being written. Start and end timestamps come from the fragments' recorded
 * timestamps.
 */
package com.jalvibex.library.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.VideoSettings;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.encode.mediacodec.MediaCodecHelper;
import com.jalvibex.library.serverapi.data.TimeStamps;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileSystemUtils;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each instance holds one cached black bitmap, so filler encodes made through the same instance
 * share that frame.
 */
public class VideoMerger {
    private static final String logTag = VideoMerger.class.getSimpleName();

    /**
     * Built on first use by getBlackFrame at the current video size and reused for every later
     * filler encode of this instance.
     */
    private Bitmap cachedBitmap;

    /**
     * Returns hasVideo true only when a file is written at resultFilePath; every other exit falls
     * back to formRecordingWithoutVideo. shouldAddBlackFrame allows an unreadable last file to be
     * replaced by a black filler of its recorded length.
     */
    public MergeResult mergeFragments(String[] fragmentPaths, String resultFilePath, long duration, @NonNull CompositeVideoInfo videoInfo, boolean shouldAddBlackFrame) throws IOException, JalvibexException {
        String[] validFragmentPaths = filterValidFragments(fragmentPaths, videoInfo);

        JalvibexLogger.logInfoEvent(logTag, MessageFormat.format("Got {0} video fragments to glue.", validFragmentPaths.length), true);

        //special case for a damaged last fragment: do not merge anything
        if (isLastFragmentDamaged(validFragmentPaths, videoInfo)) {
            // Only the trailing fragments after the newest healthy video fragment are reported,
            // e.g. [A with video, B critical, C critical] reports B and C.
            String[] fragmentsAfterLastVideo = getFragmentsAfterLastVideo(validFragmentPaths, videoInfo);
            return formRecordingWithoutVideo(fragmentsAfterLastVideo, duration, videoInfo, false);
        }

        // The returned videoDurationMs is the requested duration plus the length of any gap
        // fillers inserted between fragments.
        MergedMovie mergedMovie = loadTracks(validFragmentPaths, duration, videoInfo, shouldAddBlackFrame);
        Track track = findVideoTrack(mergedMovie.movie);
        if (track == null) {
            if (!isMissingVideoTrack(track, validFragmentPaths, videoInfo)) {
                JalvibexLogger.logWarning(logTag, "No video tracks found in merged movie for paths: " + Arrays.toString(fragmentPaths));
            }
            // Paths are already filtered here, so no second filtering pass is requested.
            return formRecordingWithoutVideo(validFragmentPaths, duration, videoInfo, false);
        }

        long trackDuration = measureTrackDuration(track);
        Movie resultMovie;
        // When the merged track is no longer than the wanted length it is written whole; otherwise
        // the surplus is cut from the front, e.g. a 65000 ms track for 60000 ms asks to drop 5000
        // ms, moved back to a key frame, so slightly more than 60000 ms may remain.
        if (mergedMovie.videoDurationMs >= trackDuration) {
            resultMovie = mergedMovie.movie;
        }
        else {
            resultMovie = cropMovie(mergedMovie.movie, trackDuration - mergedMovie.videoDurationMs);
        }
        // On a write failure the open tracks are closed before rethrowing, so the fragment files
        // are released.
        try {
            writeMovieToFile(resultMovie, resultFilePath);
        } catch (IOException | RuntimeException e) {
            closeTracks(resultMovie);
            throw e;
        }

        // Duration is read before the tracks are closed; the start is derived back from the last
        // fragment's end, e.g. end 120000 with 60500 ms of video gives start 59500.
        long videoDuration = getMovieDurationMs(resultMovie);
        long startTimestamp = mergedMovie.endTimestampMs - videoDuration;
        closeTracks(resultMovie);

        return new MergeResult(startTimestamp, mergedMovie.endTimestampMs, mergedMovie.fragmentPaths, true);
    }

    /**
     * True when the newest valid fragment is Critical and, walking back over further Critical
     * fragments, a normal fragment with video is reached, or when every fragment is Critical. Any
     * other fragment stops the walk with false.
     */
    public static boolean hasVideoBeforeCritical(String[] fragmentPaths, @NonNull CompositeVideoInfo videoInfo) {
        if(CollectionUtils.isEmpty(fragmentPaths)) {
            return false;
        }
        fragmentPaths = filterValidFragments(fragmentPaths, videoInfo);
        if (fragmentPaths.length == 0) {
            return false;
        }

        String lastFragment = fragmentPaths[fragmentPaths.length - 1];
        VideoInfoItem item = videoInfo.get(lastFragment);
        if (item.DiskMemoryLevel != DiskMemoryLevel.Critical) {
            return false;
        }

        for (int i = fragmentPaths.length - 2; i >= 0; i--) {
            item = videoInfo.get(fragmentPaths[i]);
            if (DiskMemoryLevel.isNormal(item.DiskMemoryLevel) && item.HasVideo) {
                return true;
            }

            if (item.DiskMemoryLevel != DiskMemoryLevel.Critical) {
                return false;
            }
        }

        return true;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static boolean isLastFragmentDamaged(String[] fragmentPaths, CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isEmpty(fragmentPaths)) {
            return false;
        }

        VideoInfoItem item = videoInfo.get(fragmentPaths[fragmentPaths.length - 1]);
        return !DiskMemoryLevel.isNormal(item.DiskMemoryLevel);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    public static String[] getFragmentsAfterLastVideo(String[] fragmentPaths, CompositeVideoInfo videoInfo) {
        if (CollectionUtils.isEmpty(fragmentPaths)) {
            return new String[0];
        }

        // Stays 0 when no fragment qualifies, which keeps everything.
        int videoFragmentsEndIndex = 0;
        for (int i = fragmentPaths.length; i > 0; i--) {
            VideoInfoItem item = videoInfo.get(fragmentPaths[i - 1]);

            if (DiskMemoryLevel.isNormal(item.DiskMemoryLevel) && item.HasVideo) {
                videoFragmentsEndIndex = i;
                break;
            }
        }

        String[] subFragmentPaths = new String[fragmentPaths.length - videoFragmentsEndIndex];
        if (subFragmentPaths.length > 0) {
            System.arraycopy(fragmentPaths, videoFragmentsEndIndex, subFragmentPaths, 0, subFragmentPaths.length);
        }

        return subFragmentPaths;
    }

    /**
     * With a null track, this reports true only when the first fragment's info says it has no
     * video; the caller uses that to skip the warning for recordings expected to lack video.
     */
    private boolean isMissingVideoTrack(Track track, String[] fragments, CompositeVideoInfo videoInfo) {
        if (track != null) {
            return true;
        }
        if (fragments.length == 0) {
            return false;
        }

        return !videoInfo.get(fragments[0]).HasVideo;
    }

    /**
     * An IOException from one track is ignored so the remaining tracks still get closed.
     */
    private void closeTracks(Movie movie) {
        for (Track t : movie.getTracks())
            try {
                t.close();
            } catch (IOException e) {}
    }

    /**
     * Public entry that filters the paths itself before building a video-less result.
     */
    public MergeResult formRecording(String[] fragmentPaths, long duration, CompositeVideoInfo videoInfo) {
        return formRecordingWithoutVideo(fragmentPaths, duration, videoInfo, true);
    }

    /**
     * Walks back from the newest fragment, summing recorded durations until the requested duration
     * is reached, and returns that span with hasVideo false.
     */
    private MergeResult formRecordingWithoutVideo(String[] fragmentPaths, long duration, CompositeVideoInfo videoInfo, boolean shouldFilterFragments) {
        JalvibexLogger.logInfoEvent(logTag, MessageFormat.format("Form recording without video from {0} fragments.", fragmentPaths.length), true);

        if (shouldFilterFragments) {
            fragmentPaths = filterValidFragments(fragmentPaths, videoInfo);
        }
        
        // No valid fragments gives an empty result with zero timestamps.
        if (fragmentPaths.length == 0) {
            return new MergeResult(0, 0, new ArrayList<String>(), false);
        }

        List<String> resultFragments = new ArrayList<>();

        long resultDuration = 0;
        long timestamp = 0;

        String lastFragmentPath = fragmentPaths[fragmentPaths.length - 1];
        VideoInfoItem lastInfoItem = videoInfo.get(lastFragmentPath);

        long endTimestamp = lastInfoItem.getEndTimestamp();
        long totalIntervals = 0;
        for (int i = fragmentPaths.length - 1; i >= 0; i--) {
            VideoInfoItem info = videoInfo.get(fragmentPaths[i]);
            resultDuration += info.DurationMs;
            resultFragments.add(0, fragmentPaths[i]);

            // Adds the gap between this fragment's end and the start of the newer fragment seen in
            // the previous step; the newest fragment is skipped because it has no newer neighbour.
            if(i != (fragmentPaths.length - 1)) {
                totalIntervals += (timestamp - info.getEndTimestamp());
            }

            // Duration is capped at the request, so the oldest added fragment may be only partly
            // counted.
            if (resultDuration >= duration) {
                resultDuration = duration;
                break;
            }

            timestamp = info.TimestampMs;
        }

        // Start lies before the end by the counted duration plus gaps, e.g. A ending at 1000, B
        // from 1500 with end timestamp 2500, 1000 ms each and 5000 requested: 2500 - 2000 - 500 =
        // 0.
        return new MergeResult(endTimestamp - resultDuration - totalIntervals, endTimestamp, resultFragments, false);
    }

    @NonNull
    private static String[] filterValidFragments(String[] fragmentPaths, CompositeVideoInfo videoInfo) {
        List<String> fragmentList = new ArrayList<>();
        for (String path : fragmentPaths) {
            if (videoInfo.containsKey(path)) {
                VideoInfoItem info = videoInfo.get(path);
                if(info.DurationMs != null) {
                    fragmentList.add(path);
                }
                else {
                    JalvibexLogger.logWarning(logTag, "Video fragment with null Duration: [" + path + "]");
                }
            }
        }

        fragmentPaths = fragmentList.toArray(new String[fragmentList.size()]);
        fragmentPaths = trimFragmentsByGap(fragmentPaths, videoInfo);
        return fragmentPaths;
    }

    // Keeps only the fragments after the last gap that exceeds the configured maximum
    private static String[] trimFragmentsByGap(String[] fragmentPaths, CompositeVideoInfo videoInfo) {
        // Fewer than two fragments have no gap to check.
        if(fragmentPaths.length < 2) {
            return fragmentPaths;
        }

        VideoInfoItem previous = videoInfo.get(fragmentPaths[fragmentPaths.length - 1]);

        for (int i = fragmentPaths.length - 2; i >= 0; i--) {
            VideoInfoItem info = videoInfo.get(fragmentPaths[i]);

            // The config value is in seconds, e.g. 10 gives 10000 ms; a gap exactly equal to the
            // limit is kept.
            long maxIntervalMillis = SessionManager.getInstance().getReportConfig().getMaxFragmentGapSeconds() * 1000L;
            if (previous.TimestampMs - info.getEndTimestamp() > maxIntervalMillis) {
                // Example with a 10000 ms limit: if fragment 2 starts 12000 ms after fragment 1
                // ends, fragments 0 and 1 are dropped.
                return Arrays.copyOfRange(fragmentPaths, i + 1, fragmentPaths.length);
            }

            previous = info;
        }

        return fragmentPaths;
    }

    /**
     * duration is the amount to remove from the front, in ms. The crop starts at a key frame so
     * the result still decodes; with index -1 the track is kept uncropped. Only the video track
     * goes into the new movie.
     */
    private Movie cropMovie(Movie movie, long duration) throws IOException {
        Track track = findVideoTrack(movie);
        if (track == null)
            return null;

        long index = findKeyFrameIndex(track, duration);
        Track resultTrack = index < 0 ? track : new CroppedTrack(track, index, track.getSampleDurations().length);
        Movie croppedMovie = new Movie();
        croppedMovie.addTrack(resultTrack);
        return croppedMovie;
    }

    /**
     * Parses every path and keeps the first video track of each readable file. It then keeps the
     * newest tracks covering duration, closes the others and appends the rest into one track. The
     * returned duration is the request plus any gap filler added.
     */
    private MergedMovie loadTracks(String[] paths, long duration, CompositeVideoInfo videoInfo, boolean shouldAddBlackFrame) throws IOException {
        if (paths.length == 0)
            return new MergedMovie(new Movie(), duration);

        boolean shouldAddFiller = false;
        List<Movie> movies = new ArrayList<>();
        for (int i = 0; i < paths.length; i++) {
            File movieFile = new File(paths[i]);

            // A missing file also reports length 0, so both cases land here.
            if(movieFile.length() == 0) {
                JalvibexLogger.logInfoEvent(logTag, "File with path [" + paths[i] + "] does not exist or has zero length.", true);
                // keeps movie indexes aligned with paths
                movies.add(null);
            }
            else{
                try {
                    Movie newMovie = MovieCreator.build(paths[i]);
                    movies.add(newMovie);
                }
                catch (Exception e){
                    JalvibexLogger.logWarning(logTag, "Incorrect movie with path [" + paths[i] + "]");
                    movies.add(null);

                    // Only an unreadable last file asks for a filler; a zero-length last file does
                    // not.
                    if(i == paths.length - 1) {
                        shouldAddFiller = true;
                    }
                }
            }
        }

        List<TrackFragment> tracks = new ArrayList<>(movies.size());
        for (int i = 0; i < movies.size(); i++) {
            boolean found = false;
            if(movies.get(i) != null) {
                for (Track track : movies.get(i).getTracks()) {
                    if (track.getHandler().equals("vide")) {
                        // A second video track in the same file is ignored with a warning.
                        if (found) {
                            JalvibexLogger.logWarning(logTag, "Found more than 1 track in movie with path [" + paths[i] + "]");
                            break;
                        }
                        found = true;
                        tracks.add(new TrackFragment(paths[i], track, false));
                    }
                }
            }
        }

        int filledIntervals = 0;
        // The filler needs at least one other fragment and takes the damaged file's recorded
        // DurationMs. It is filed under that path so its info gives the end timestamp. It uses
        // temp index 0, counted in filledIntervals so gap fillers start at the next index.
        if (shouldAddBlackFrame && shouldAddFiller && paths.length > 1) {
            String lastPath = paths[paths.length -1];
            VideoInfoItem info = videoInfo.get(lastPath);
            if(insertBlackFrameFragment(tracks, lastPath, info.DurationMs)) {
                filledIntervals++;
            }
        }

        // Trimming happens before gap filling, so filler length does not count toward the
        // requested duration, and resultPaths lists only fragment paths, never temp filler files.
        tracks = takeTailFragments(tracks, duration);
        List<String> resultPaths = toPathList(tracks);

        // Files whose video track is not kept are closed now; the kept ones close with the result.
        List<Track> keptTracks = Arrays.asList(toTrackArray(tracks));
        for (Movie loaded : movies) {
            if (loaded != null && !keptTracks.contains(findVideoTrack(loaded))) {
                closeTracks(loaded);
            }
        }

        long lastTimeStamp = 0;

        long resultDuration = fillGapsWithBlackFrames(tracks, videoInfo, duration, filledIntervals);

        Movie movie = new Movie();
        if(tracks.size() > 0) {
            movie.addTrack(new AppendTrack(toTrackArray(tracks)));
            TrackFragment lastTrackFragment = tracks.get(tracks.size() - 1);

            if(videoInfo != null) {
                VideoInfoItem lastInfoItem = videoInfo.get(lastTrackFragment.fragmentPath);
                // End time is the last fragment's recorded start plus its track length, e.g. start
                // 100000 and a 5000 ms track give 105000; it stays 0 when videoInfo is null.
                lastTimeStamp = lastInfoItem.TimestampMs + getTrackDurationMs(lastTrackFragment.track, false);
            }

            return new MergedMovie(movie, resultDuration, lastTimeStamp, resultPaths);
        }
        // With no track loaded the movie is empty, and the caller then finds no video track.
        return new MergedMovie(movie, resultDuration);
    }

    private Track[] toTrackArray(List<TrackFragment> tracks) {
        // List order is kept, which is the playback order AppendTrack uses.
        Track[] result = new Track[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            result[i] = tracks.get(i).track;
        }

        return result;
    }

    private List<String> toPathList(List<TrackFragment> tracks) {
        List<String> result = new ArrayList<>(tracks.size());
        for (int i = 0; i < tracks.size(); i++) {
            result.add(tracks.get(i).fragmentPath);
        }

        return result;
    }

    /**
     * Encodes one black frame stamped at duration ms (given in microseconds) into temp file 0,
     * loads it, and appends it as the newest fragment under path. Returns false for a non-positive
     * duration or any failure, which is logged.
     */
    private boolean insertBlackFrameFragment(List<TrackFragment> tracks, String path, long duration) {
        if(duration <= 0)
            return false;

        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
        try {
            String tempFilePath = SessionManager.getInstance().getMediaStore().getTempVideoPath(videoSettings.getFormat(), 0);
            // Any old temp file at this index is removed before the encoder writes to it.
            FileSystemUtils.deleteFile(tempFilePath);

            MediaCodecHelper encoder = null;
            long timestampUs = 0;
           try {
                // Four bytes per pixel matches the ARGB_8888 bitmap, e.g. 1280x720 gives a
                // 5120-byte row and a 3686400-byte frame.
                int rowStride = videoSettings.getCurrentSize().getWidth() * 4;
                int frameSize = rowStride * videoSettings.getCurrentSize().getHeight();

                encoder = new MediaCodecHelper();
                encoder.prepare(videoSettings, rowStride, frameSize);
                encoder.start(tempFilePath);

                Bitmap bitmap = getBlackFrame(videoSettings);
                ByteBuffer frame = ByteBuffer.allocateDirect(frameSize);
                bitmap.copyPixelsToBuffer(frame);

                timestampUs = duration * 1000;
                encoder.encodeFrame(frame, 0, timestampUs);

                JalvibexLogger.logInfoEvent(logTag, MessageFormat.format("Added black screen fragment with duration {0} ms instead of damaged fragment.", timestampUs / 1000L), true);
            }
            finally {
                // finish runs even if encoding throws, receiving the last timestamp set, or 0 when
                // the failure came before it.
                if (encoder != null)
                    encoder.finish(timestampUs);
            }

            Movie newMovie = MovieCreator.build(tempFilePath);
            Track track = findVideoTrack(newMovie);
            tracks.add(new TrackFragment(path, track, true));

            return true;
        }
        catch (Exception e) {
            JalvibexLogger.logError(logTag, "Couldn't add frames instead of damaged fragment.", e);
        }

        return false;
    }

    /**
     * Inserts a black filler before each real fragment whose start lies more than one frame
     * interval after the previous real fragment's end. Returns duration plus all filler lengths in
     * ms. A failed filler is logged and that gap is left open.
     */
    private long fillGapsWithBlackFrames(List<TrackFragment> tracks, CompositeVideoInfo videoInfo, long duration, int filledIntervals) throws IOException {
        VideoSettings videoSettings = SessionManager.getInstance().getVideoSettings();
        long frameInterval = videoSettings.getFrameIntervalIn(TimeUnit.MICROSECONDS);

        TrackFragment prev = null;
        
        int filledGaps = filledIntervals;
        long totalDuration = duration;
        for (int i = 0; i < tracks.size(); i++) {
            TrackFragment track = tracks.get(i);
            // Fillers never act as the previous fragment, so gaps are always measured between real
            // recordings.
            if(track == null || track.isBlackFrame)
                continue;

            if(prev != null && videoInfo != null){
                VideoInfoItem previousInfoItem = videoInfo.get(prev.fragmentPath);
                // -1 marks an unknown duration, and then no gap is measured.
                long previousEndTimestampUs = previousInfoItem.DurationMs == null ? -1 : previousInfoItem.getEndTimestamp() * 1000;
                long currentTimestampUs = previousEndTimestampUs == -1 ? -1 : videoInfo.get(track.fragmentPath).TimestampMs * 1000;

                // Example: previous end 10000 ms and current start 10500 ms give 500000 µs; at
                // about 33333 µs per frame this gets a 500 ms filler.
                if(currentTimestampUs != -1 && currentTimestampUs - previousEndTimestampUs > frameInterval) {
                    try {
                        // The index starts after any filler from loadTracks, so each filler gets
                        // its own temp file index.
                        String tempFilePath = SessionManager.getInstance().getMediaStore().getTempVideoPath(videoSettings.getFormat(), filledGaps);
                        FileSystemUtils.deleteFile(tempFilePath);

                        MediaCodecHelper encoder = null;
                        long timestampUs = 0;

                        try {
                            int rowStride = videoSettings.getCurrentSize().getWidth() * 4;
                            int frameSize = rowStride * videoSettings.getCurrentSize().getHeight();

                            encoder = new MediaCodecHelper();
                            encoder.prepare(videoSettings, rowStride, frameSize);
                            encoder.start(tempFilePath);

                            Bitmap bitmap = getBlackFrame(videoSettings);
                            ByteBuffer frame = ByteBuffer.allocateDirect(frameSize);
                            bitmap.copyPixelsToBuffer(frame);

                            timestampUs = currentTimestampUs - previousEndTimestampUs;
                            encoder.encodeFrame(frame, 0, timestampUs);

                            JalvibexLogger.logInfoEvent(logTag, MessageFormat.format("Added black screen fragment with duration {0} ms", timestampUs / 1000L), true);
                        }
                        finally {
                            if (encoder != null)
                                encoder.finish(timestampUs);
                        }

                        totalDuration += timestampUs / 1000L;

                        Movie newMovie = MovieCreator.build(tempFilePath);
                        Track blackFrameTrack = findVideoTrack(newMovie);
                        // Inserting at i pushes the current fragment to i + 1; the extra i++ keeps
                        // the loop from visiting it again.
                        tracks.add(i, new TrackFragment(tempFilePath, blackFrameTrack, true));

                        filledGaps++;
                        i++;
                    }
                    catch (Exception e) {
                        JalvibexLogger.logError(logTag, "Couldn't add frames to the end of [" + track.fragmentPath + "]", e);
                    }
                }
            }

            prev = track;
        }

        return totalDuration;
    }

    /**
     * Sums track lengths from the newest back and returns the shortest tail reaching duration,
     * e.g. lengths 5000, 5000, 5000 with 8000 requested keeps the last two. The result is a
     * subList view, so later inserts go through to the input list. All tracks are returned when
     * the total is shorter.
     */
    private List<TrackFragment> takeTailFragments(List<TrackFragment> tracks, long duration) {
        long sum = 0;
        for (int i = tracks.size() - 1; i >= 0; i--) {
            sum += getTrackDurationMs(tracks.get(i).track, false);

            if (sum >= duration) {
                return tracks.subList(i, tracks.size());
            }
        }

        return tracks;
    }

    /**
     * Returns the index of the last key frame starting at or before duration ms, or -1 if none.
     * Sync sample numbers are 1-based, hence the minus one when stored. Example: 30 fps with key
     * frames every 30 samples and 1500 ms gives index 30, starting at 1000 ms.
     */
    private long findKeyFrameIndex(Track track, long duration) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();

        HashSet<Long> syncSamplesSet = new HashSet<>();
        // A track without a sync sample table has only sync samples.
        for(long syncSampleIndex : syncSamples != null ? syncSamples : new long[0]) {
            syncSamplesSet.add(syncSampleIndex - 1);
        }

        long index = -1;
        double d = 0;
        // d is the start time of sample i in ms.
        for (long i = 0; i < durations.length; i++) {
            if (d > duration)
                return index;

            if(syncSamples == null || syncSamplesSet.contains(i)) {
                index = i;
            }

            d += sampleDurationSeconds(durations[(int) i], track) * 1000;
        }

        return index;
    }

    private Track findVideoTrack(Movie movie) {
        // "vide" is the mp4 handler type of video tracks; the first match wins, and null is
        // returned if there is none.
        for(Track track : movie.getTracks()) {
            if("vide".equals(track.getHandler()))
                return track;
        }

        return null;
    }

    private double sampleDurationSeconds(long duration, Track track) {
        return (double) duration / track.getTrackMetaData().getTimescale();
    }

    private long getTrackDurationMs(Track track, boolean useEdits) {
        if(useEdits && !CollectionUtils.isEmpty(track.getEdits())) {
            // Uses the first edit's segment duration, which is in seconds.
            return Math.round(track.getEdits().get(0).getSegmentDuration() * 1000);
        }
        // Without edits, the length is track duration over timescale, e.g. 450000 at 90000 per
        // second gives 5000 ms.
        return Math.round((double)track.getDuration() / track.getTrackMetaData().getTimescale() * 1000);
    }

    private long measureTrackDuration(Track track) {
        return getTrackDurationMs(track, false);
    }

    private long getMovieDurationMs(Movie movie) {
        Track track = findVideoTrack(movie);
        return track == null ? 0 : measureTrackDuration(track);
    }

    /**
     * Builds the MP4 box tree in memory, then writes it through a channel that is closed in
     * finally.
     */
    private void writeMovieToFile(Movie movie, String filePath) throws IOException {
        FileSystemUtils.prepareFile(filePath);
        BasicContainer basicContainer = (BasicContainer)new DefaultMp4Builder().build(movie);
        FileChannel fileChannel = null;

        try {
            fileChannel = new RandomAccessFile(filePath, "rw").getChannel();
            basicContainer.writeContainer(fileChannel);
        }
        finally {
            if (fileChannel != null)
                fileChannel.close();
        }
    }

    private Bitmap getBlackFrame(VideoSettings videoSettings) {
        if(cachedBitmap == null) {
            cachedBitmap = Bitmap.createBitmap(videoSettings.getCurrentSize().getWidth(), videoSettings.getCurrentSize().getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cachedBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight(), paint);
        }

        return cachedBitmap;
    }

    /**
     * Holds the movie to write, the wanted video length in ms including gap fillers, the end
     * timestamp of the last kept fragment and the kept paths. The two-argument form leaves the end
     * at 0 and the paths empty.
     */
    private static class MergedMovie {
        public Movie movie;
        public long videoDurationMs;
        public long endTimestampMs;
        public List<String> fragmentPaths;

        public MergedMovie(Movie movie, long videoDurationMs) {
            this(movie, videoDurationMs, 0, new ArrayList<String>());
        }

        public MergedMovie(Movie mergedMovie, long videoDurationMs, long endTimestamp, List<String> fragmentPaths) {
            this.movie = mergedMovie;
            this.videoDurationMs = videoDurationMs;
            this.endTimestampMs = endTimestamp;
            this.fragmentPaths = fragmentPaths;
        }
    }

    /**
     * Timestamps are on the same clock as the fragments' recorded timestamps; hasVideo says
     * whether a merged file was written.
     */
    public static class MergeResult {
        public long startTimestamp;
        public long endTimestamp;
        public List<String> fragmentPaths;
        public boolean hasVideo;

        public MergeResult(long startTimestamp, long endTimestamp, List<String> fragmentPaths, boolean hasVideo) {
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.fragmentPaths = fragmentPaths;
            this.hasVideo = hasVideo;
        }

        /**
         * Copies only the two timestamps.
         */
        public TimeStamps toTimeStamps() {
            TimeStamps timeStamps = new TimeStamps();
            timeStamps.start = startTimestamp;
            timeStamps.end = endTimestamp;

            return timeStamps;
        }
    }

    /**
     * isBlackFrame marks generated fillers so gap filling skips them.
     */
    private static class TrackFragment {
        public String fragmentPath;
        public Track track;
        public boolean isBlackFrame;

        public TrackFragment(String fragmentPath, Track track, boolean isBlackFrame) {
            this.fragmentPath = fragmentPath;
            this.track = track;
            this.isBlackFrame = isBlackFrame;
        }
    }
}
