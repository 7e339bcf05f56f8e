package com.jalvibex.library.send;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvibex.stubs.ReportServer;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Waits for the SDK's background threads while running what they post to the main looper.
 */
public class SendTestSupport {
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static List<ReportServer.Report> awaitReports(ReportServer server, int count, long timeoutMs) throws InterruptedException {
        idleUntil(() -> server.reports().size() >= count, timeoutMs);
        return server.reports();
    }
}
