package com.jalvibex.library.logs;

import android.os.FileObserver;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.buffer.EventRecorder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogcatFilterTest {

    @Test
    public void logcatRecordsAreParsedAndTheFilterDropsOrEditsThem() throws Exception {
        ShadowStatFs.registerStats("/data", 1 << 20, 1 << 18, 1 << 18);
        SessionManager session = SessionManager.getInstance();
        session.initialize(RuntimeEnvironment.getApplication(), null, "test");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String fragment = new File(dir, "fragment").getPath();
        EventRecorder recorder = session.getEventRecorder();
        recorder.startFragment(fragment, System.currentTimeMillis(), false);

        long start = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        String time = format.format(new Date(start + 1000));
        File logcat = new File(dir, "logcat.txt");
        Files.write(logcat.toPath(), ("[ " + time + "  4242: 4242 I/Shop     ]\nbasket opened\n\n"
                + "[ " + time + "  4242: 4243 D/Ads      ]\nad shown\n\n"
                + "[ " + time + "  4242: 4242 A/Shop     ]\nassertion failed for secret\n\n").getBytes(StandardCharsets.UTF_8));

        // The filter drops one record and edits another, the newest of the first batch.
        Jalvibex.setLogFilter((log, listener) -> {
            if (!log.getMessage().contains("D/Ads")) {
                log.setMessage(log.getMessage().replace("secret", "******"));
                listener.onLog(log);
            }
        });
        LogcatFileObserver observer = new LogcatFileObserver(logcat.getPath(), FileObserver.MODIFY, start);
        observer.onEvent(FileObserver.MODIFY, null);
        // A second batch gives only its own record.
        Files.write(logcat.toPath(), ("[ " + format.format(new Date(start + 2000)) + "  4242: 4242 I/Shop     ]\nbasket paid\n\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        observer.onEvent(FileObserver.MODIFY, null);

        recorder.closeAll();
        session.getBackgroundExecutor().submit(() -> { }).get();
        File export = new File(dir, "logs.json");
        recorder.writeLogs(Collections.singletonList(fragment), 0, export.getPath());

        JSONArray logs = new JSONObject(new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8)).getJSONArray("logs");
        assertEquals(3, logs.length());
        assertTrue(logs.getJSONObject(0).getString("message").endsWith("basket opened"));
        assertEquals(JalvibexLogLevel.Info.getIntValue(), logs.getJSONObject(0).getInt("level"));
        // An assert record has no level of its own and is kept as an error.
        assertTrue(logs.getJSONObject(1).getString("message").endsWith("assertion failed for ******"));
        assertEquals(JalvibexLogLevel.Error.getIntValue(), logs.getJSONObject(1).getInt("level"));
        assertTrue(logs.getJSONObject(2).getString("message").endsWith("basket paid"));
    }
}
