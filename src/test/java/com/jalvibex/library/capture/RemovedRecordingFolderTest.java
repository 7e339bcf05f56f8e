package com.jalvibex.library.capture;

import static org.junit.Assert.assertTrue;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.IssueSeverity;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemovedRecordingFolderTest extends LaunchedSdk {

    @Test
    public void fragmentsThatCannotBeOpenedAreDroppedAndUploadReturns() throws Exception {
        openRecordedScreen((in, out) -> out.put(in));
        assertTrue(idleUntil(() -> !fragments().isEmpty(), 30000));

        // The folder being recorded into goes away, as when its generation is cleaned up, and the
        // next fragment's file can't be opened.
        List<String> recorded = fragments();
        FileUtils.deleteDirectory(new File(recorded.iterator().next()).getParentFile());
        assertTrue(idleUntil(() -> !recorded.containsAll(fragments()), 30000));

        Jalvibex.upload("Recording folder gone", "", IssueSeverity.Medium);
    }

    private static List<String> fragments() {
        return SessionManager.getInstance().getVideoInfo().getKeys();
    }
}
