package com.jalvibex.library.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.TimeUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the JSON text, the UTC times and the screenshot files that reports are built from.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {
    @Test
    public void dictionaryBecomesAJsonObjectText() throws Exception {
        Hashtable<String, Object> table = new Hashtable<>();
        table.put("screen", "cart");

        JSONObject parsed = new JSONObject(JsonUtils.valueToString(table, false));

        assertEquals("cart", parsed.getString("screen"));
    }

    @Test
    public void utcTimesOnTwoThreadsStayIntact() throws Exception {
        final AtomicReference<String> wrong = new AtomicReference<>();
        Thread other = new Thread(() -> formatAndParse(1700000000123L, wrong));
        other.start();
        formatAndParse(0L, wrong);
        other.join();

        assertNull(wrong.get());
    }

    private static void formatAndParse(long millis, AtomicReference<String> wrong) {
        for (int i = 0; i < 20000 && wrong.get() == null; i++) {
            try {
                String text = TimeUtils.formatUtc(millis);
                if (TimeUtils.parseUtc(text) != millis) {
                    wrong.set(text);
                }
            } catch (RuntimeException e) {
                wrong.set(e.toString());
            }
        }
    }

    @Test(expected = IOException.class)
    public void screenshotOnAFullDiskFails() throws Exception {
        // Writes to /dev/full fail with "no space left on device".
        IoUtils.writeBitmapToFile(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "/dev/full");
    }
}
