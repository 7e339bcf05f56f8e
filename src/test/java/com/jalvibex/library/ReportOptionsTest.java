package com.jalvibex.library;

import android.app.Application;

import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.VideoRecordingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The launch options reach the settings their readers ask for, and the no-video reason limits the
 * capture method.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportOptionsTest {

    private static SessionManager initialize(HashMap<String, Object> options) {
        SessionManager session = SessionManager.getInstance();
        session.initialize((Application) RuntimeEnvironment.getApplication(), options, "token");
        return session;
    }

    @Test
    public void optionsFeedTheirGetters() {
        HashMap<String, Object> options = new HashMap<>();
        options.put(Jalvibex.Option.MonitorNetwork, false);
        options.put(Jalvibex.Option.ReportPrioritySelector, true);
        options.put(Jalvibex.Option.DefaultCrashPriority, IssueSeverity.Critical);
        options.put(Jalvibex.Option.DefaultBugPriority, IssueSeverity.VeryLow);
        options.put(Jalvibex.Option.WifiOnlyUpload, true);
        options.put(Jalvibex.Option.CaptureLogs, false);
        options.put(Jalvibex.Option.MaxRecordingTime, 30);
        RecordingOptions config = initialize(options).getReportConfig();

        assertFalse(config.isNetworkEnabled());
        assertTrue(config.isSeverityEnabled());
        assertEquals(IssueSeverity.Critical, config.getDefaultCrashSeverity());
        assertEquals(IssueSeverity.VeryLow, config.getDefaultSeverity());
        assertTrue(config.isWifiOnly());
        assertFalse(config.isLogCaptureEnabled());
        assertEquals(30, config.getMaxRecordingTime());
        assertEquals(30, SessionManager.getInstance().getVideoSettings().getMaxVideoDurationSeconds());
        assertEquals("mp4", SessionManager.getInstance().getVideoSettings().getFormat());
    }

    @Test
    public void noVideoReasonLimitsTheCaptureMethod() {
        HashMap<String, Object> options = new HashMap<>();
        options.put(Jalvibex.Option.ExtendedVideoMode, true);
        SessionManager session = initialize(options);
        assertEquals(VideoRecordingType.MediaProjection, session.getVideoRecordingType());

        // A refused or unsupported projection leaves the drawing of the views.
        session.setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);
        assertEquals(VideoRecordingType.ViewDrawingCache, session.getVideoRecordingType());
        session.setNoVideoReason(NoVideoReason.InstantApp);
        assertFalse(session.getVideoRecordingType().hasVideo());
    }
}
