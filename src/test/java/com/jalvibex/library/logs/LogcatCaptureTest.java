package com.jalvibex.library.logs;

import android.util.Log;

import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.network.CaptureTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The app's own log lines reach the report through logcat. The logcat stand-in (stubs/bin/logcat)
 * reads them from the file named by JALVIBEX_LOGCAT_SOURCE, where ShadowLog writes them here.
 */
public class LogcatCaptureTest extends LaunchedSdk {

    @BeforeClass
    public static void noVideo() {
        ExampleApp.extraOptions.put(Jalvibex.Option.VideoEnabled, false);
    }

    @Test
    public void appLogLinesAreInTheReport() throws Exception {
        File source = new File(System.getenv("JALVIBEX_LOGCAT_SOURCE"));
        source.getParentFile().mkdirs();
        ShadowLog.stream = new PrintStream(new FileOutputStream(source, true), true);
        Start.openExampleScreen();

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
