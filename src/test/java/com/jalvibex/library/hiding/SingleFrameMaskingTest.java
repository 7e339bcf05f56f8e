package com.jalvibex.library.hiding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.stubs.ReportServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = SingleFrameMaskingTest.InstantHostApp.class)
public class SingleFrameMaskingTest extends LaunchedSdk {

    /**
     * The example host app run as an instant app: the SDK records events only, no video frames.
     */
    public static class InstantHostApp extends ExampleApp {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName())
                    .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
            super.onCreate();
        }
    }

    @Test
    public void reportScreenshotTakenWithoutVideoHasSecureAreasPaintedOver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true).get();
        idleUntil(() -> !SessionManager.getInstance().getVideoInfo().getKeys().isEmpty(), 30000);
        SecureAreasMaskingTest.addBlocksHidingGreenAndBlue(activity, 1000);
        Start.runFor(200);
        // without video frames the screenshot is the one frame taken when the report screen stops
        // the recording
        Jalvibex.showReportDialog();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SendBundleActivity screen = Robolectric.buildActivity(SendBundleActivity.class, intent).setup().get();
        ((TextView) screen.findViewById(R.id.summary)).setText("Masked");
        screen.getActionBar().getCustomView().findViewById(R.id.positiveButton).performClick();

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals("InstantApp", new JSONObject(file(reports.get(0), "manifest.json")).getString("no_video_reason"));
        byte[] png = reports.get(0).files.get("screenshot.png");
        assertNotNull(png);
        Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(SecureAreasMaskingTest.count(shot, Color.RED) > 100);
        assertEquals(0, SecureAreasMaskingTest.count(shot, Color.GREEN));
        assertEquals(0, SecureAreasMaskingTest.count(shot, Color.BLUE));
    }
}
