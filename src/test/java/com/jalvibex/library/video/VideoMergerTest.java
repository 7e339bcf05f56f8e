package com.jalvibex.library.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoInfoItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class VideoMergerTest {
    @Test
    public void mergesFragmentsIntoOneVideoOfTheSummedLength() throws Exception {
        File dir = Files.createTempDirectory("fragments").toFile();
        CompositeVideoInfo videoInfo = new CompositeVideoInfo();
        String[] paths = new String[3];
        long start = 1700000000000L;
        long fragmentStart = start;
        for (int i = 0; i < paths.length; i++) {
            // Back-to-back fragments of 1000, 1500 and 2000 ms in frames of 100 ms.
            paths[i] = Mp4Fragments.write(new File(dir, "videoFragment_" + i + ".mp4"), 10 + 5 * i, 100).getPath();
            VideoInfoItem item = new VideoInfoItem(fragmentStart, true, Orientation.Mixed, DiskMemoryLevel.Normal);
            item.DurationMs = 1000L + 500 * i;
            videoInfo.put(paths[i], item);
            fragmentStart += item.DurationMs;
        }
        String result = new File(dir, "video.mp4").getPath();

        VideoMerger.MergeResult merge = new VideoMerger().mergeFragments(paths, result, 60000, videoInfo, false);

        assertTrue(merge.hasVideo);
        assertEquals(3, merge.fragmentPaths.size());
        assertEquals(4500, Mp4Fragments.videoLengthMs(result));
        assertEquals(start, merge.startTimestamp);
        assertEquals(start + 4500, merge.endTimestamp);
    }
}
