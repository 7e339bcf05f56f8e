package com.jalvibex.library.capture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.PersistentCompositeVideoInfo;

import java.time.Duration;

import org.junit.Test;

public class ScreenCaptureRulesTest extends LaunchedSdk {

    @Test
    public void recordingGoesOnAfterTheOpenFragmentLostItsEntry() throws Exception {
        openRecordedScreen((in, out) -> out.put(in));
        PersistentCompositeVideoInfo videoInfo = SessionManager.getInstance().getVideoInfo();
        idleUntil(() -> !videoInfo.getKeys().isEmpty(), 10000);

        // Entries go when their files are cleaned up; the fragment being written loses its own.
        videoInfo.clear();
        int keyFrameIntervalMs = SessionManager.getInstance().getVideoSettings().getKeyFrameInterval() * 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(keyFrameIntervalMs * 11 / 10));

        assertTrue(idleUntil(() -> !videoInfo.getKeys().isEmpty(), 10000));
    }
}
