package com.jalvibex.library;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A bug reported from code with video off: the single frame taken when recording stops is the
 * report's screenshot.
 */
public class ScreenshotModeUploadTest extends LaunchedSdk {

    @BeforeClass
    public static void screenshotsOnly() {
        ExampleApp.extraOptions.put(Jalvibex.Option.VideoEnabled, false);
        ExampleApp.extraOptions.put(Jalvibex.Option.ScreenshotEnabled, true);
    }

    @Test
    public void uploadCarriesTheScreenshot() throws Exception {
        Start.openExampleScreen();

        Jalvibex.upload("Checkout broken", "Pay button does nothing", IssueSeverity.High);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertNotNull(reports.get(0).files.get("screenshot.png"));
    }
}
