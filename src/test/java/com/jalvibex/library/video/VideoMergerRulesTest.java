package com.jalvibex.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalvibex.library.Orientation;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoInfoItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoMergerRulesTest {
    private static final long START = 1700000000000L;
    private File dir;
    private final CompositeVideoInfo videoInfo = new CompositeVideoInfo();

    @Before
    public void setUp() throws Exception {
        SessionManager.getInstance().initialize(RuntimeEnvironment.getApplication(), null, "test");
        dir = Files.createTempDirectory("fragments").toFile();
    }

    @Test
    public void longerVideoIsCutAtAKeyFrameWhenEveryFrameIsOne() throws Exception {
        // Fragments without a sync sample table: every frame is a key frame.
        String[] paths = {fragment(0, 0, DiskMemoryLevel.Normal), fragment(1, 1000, DiskMemoryLevel.Normal), fragment(2, 2000, DiskMemoryLevel.Normal)};
        String result = new File(dir, "video.mp4").getPath();

        VideoMerger.MergeResult merge = new VideoMerger().mergeFragments(paths, result, 2000, videoInfo, false);

        assertEquals(2000, Mp4Fragments.videoLengthMs(result));
        assertEquals(START + 3000, merge.endTimestamp);
        assertEquals(START + 1000, merge.startTimestamp);
    }

    @Test
    public void fragmentsBeforeAGapLongerThanTheLimitAreLeftOut() throws Exception {
        long gap = SessionManager.getInstance().getReportConfig().getMaxFragmentGapSeconds() * 1000L + 1;
        String[] paths = {fragment(0, 0, DiskMemoryLevel.Normal), fragment(1, 1000 + gap, DiskMemoryLevel.Normal), fragment(2, 2000 + gap, DiskMemoryLevel.Normal)};
        String result = new File(dir, "video.mp4").getPath();

        VideoMerger.MergeResult merge = new VideoMerger().mergeFragments(paths, result, 60000, videoInfo, false);

        assertEquals(Arrays.asList(paths[1], paths[2]), merge.fragmentPaths);
        assertEquals(2000, Mp4Fragments.videoLengthMs(result));
    }

    @Test
    public void newestFragmentRecordedOnLowDiskGivesAReportWithoutVideo() throws Exception {
        String[] paths = {fragment(0, 0, DiskMemoryLevel.Normal), fragment(1, 1000, DiskMemoryLevel.Low)};
        String result = new File(dir, "video.mp4").getPath();

        VideoMerger.MergeResult merge = new VideoMerger().mergeFragments(paths, result, 60000, videoInfo, false);

        assertFalse(merge.hasVideo);
        assertFalse(new File(result).exists());
        assertEquals(Arrays.asList(paths[1]), merge.fragmentPaths);
        assertEquals(START + 2000, merge.endTimestamp);
        assertEquals(START + 1000, merge.startTimestamp);
    }

    private String fragment(int index, long offsetMs, DiskMemoryLevel level) throws Exception {
        String path = Mp4Fragments.write(new File(dir, "videoFragment_" + index + ".mp4"), 10, 100).getPath();
        VideoInfoItem item = new VideoInfoItem(START + offsetMs, true, Orientation.Mixed, level);
        item.DurationMs = 1000L;
        videoInfo.put(path, item);
        return path;
    }
}
