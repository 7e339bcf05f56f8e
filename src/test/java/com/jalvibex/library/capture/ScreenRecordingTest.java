package com.jalvibex.library.capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.util.Size;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRecordingTest extends LaunchedSdk {

    @Test
    public void framesDrawnFromViewsAreEncodedIntoListedFragments() throws Exception {
        // The codec passes the YUV input through and Robolectric's muxer writes each sample as it
        // comes, so a fragment file holds the frames the encoder was given.
        ExampleActivity activity = openRecordedScreen((in, out) -> out.put(in)).get();

        Size size = SessionManager.getInstance().getVideoSettings().getCurrentSize();
        int lumaBytes = size.getWidth() * size.getHeight();
        int frameBytes = lumaBytes * 3 / 2;
        boolean drawnFrame = false;
        for (long end = System.currentTimeMillis() + 10000; !drawnFrame && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            for (Map.Entry<String, VideoInfoItem> entry : SessionManager.getInstance().getVideoInfo().getEntries()) {
                File fragment = new File(entry.getKey());
                if (!entry.getValue().HasVideo || fragment.length() < frameBytes) {
                    continue;
                }
                // A frame drawn from the views has luma that varies; the blank first frame has not.
                byte[] frames = Files.readAllBytes(fragment.toPath());
                for (int f = 0; f + frameBytes <= frames.length && !drawnFrame; f += frameBytes) {
                    for (int i = f + 1; i < f + lumaBytes && !drawnFrame; i++) {
                        drawnFrame = frames[i] != frames[f];
                    }
                }
            }
        }
        assertTrue(drawnFrame);

        // The last encoded frame is the screenshot; a caller recycling it gets a fresh one next.
        Bitmap screenshot = SessionManager.getInstance().getScreenshot();
        screenshot.recycle();
        assertFalse(SessionManager.getInstance().getScreenshot().isRecycled());

        // once newer frames are encoded, the screenshot shows them
        ((View) activity.button.getParent()).setBackgroundColor(Color.RED);
        assertTrue(idleUntil(() -> {
            Bitmap shot = SessionManager.getInstance().getScreenshot();
            return shot != null && shot.getPixel(shot.getWidth() / 2, shot.getHeight() * 3 / 4) == Color.RED;
        }, 10000));
    }
}
