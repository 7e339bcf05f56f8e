/*
 * Runs work on the Android main thread through one Handler bound to the main Looper, and retries
 * failing tasks with random pauses between attempts. The handler is created lazily on first post,
 * and post and postDelayed are synchronized so it is created at most once. runOnMainThread runs
 * the task inline when already on the main thread and otherwise queues it through post.
 */
package com.jalvibex.library.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class BackgroundExecutor {
    private static Handler mainHandler;

    public synchronized static void post(Runnable runnable) {
        ensureHandler();
        mainHandler.post(runnable);
    }

    public synchronized static void postDelayed(Runnable runnable, long delayInMillis) {
        ensureHandler();
        mainHandler.postDelayed(runnable, delayInMillis);
    }

    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs the task up to count times and returns true on the first success. Each failure is
     * logged and followed by a sleep of 0 to randomPeriodInMillis minus one milliseconds. For
     * example, count 3 with three failures sleeps three times and then returns false. An
     * interruption during a sleep is swallowed and the next attempt follows.
     */
    public static boolean retry(ThrowingRunnable runnable, int count, int randomPeriodInMillis, String logTag) {
        Random rnd = new Random();

        for (int i = 0; i < count; i++) {
            try {
                runnable.run();
                return true;
            } catch (Exception e) {
                JalvibexLogger.logError(logTag, "Failed to execute runnable", e);
                try {
                    Thread.sleep(rnd.nextInt(randomPeriodInMillis));
                } catch (InterruptedException ignored) {
                }
            }
        }

        return false;
    }

    private static void ensureHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
