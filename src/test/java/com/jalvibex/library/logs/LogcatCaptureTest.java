package com.jalvibex.library.logs;

import android.util.Log;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.network.CaptureTestSupport;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The app's own log lines reach the report through logcat. The logcat stand-in (stubs/bin/logcat)
 * reads them from the file named by JALVIBEX_LOGCAT_SOURCE, where ShadowLog writes them here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class LogcatCaptureTest {
    private static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = CaptureTestSupport.startReportServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void appLogLinesAreInTheReport() throws Exception {
        File source = new File(System.getenv("JALVIBEX_LOGCAT_SOURCE"));
        source.getParentFile().mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(source, true), true);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Start.runFor(1000);

        Log.i("ExampleShop", "basket opened with 3 items");
        Start.runFor(1500);

        JSONArray logs = CaptureTestSupport.uploadAndRead(server, "logs.json").getJSONArray("logs");
        boolean found = false;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            found |= log.getString("message").contains("I/ExampleShop") && log.getString("message").endsWith("basket opened with 3 items");
        }
        assertTrue(logs.toString(), found);
    }
}
