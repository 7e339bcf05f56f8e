/*
 * Computes system-wide and per-process CPU usage percentages from two successive snapshots of the
 * /proc/stat and /proc/<pid>/stat lines. A CpuSample keeps the current and previous lines: its
 * update moves the current lines into the prev slots and stamps the time. This class's update then
 * fills a CpuUsage. System usage compares busy ticks with busy plus idle ticks. Process usage
 * divides the process's user plus system ticks by the total elapsed ticks, taken from /proc/stat
 * when both system lines exist and otherwise estimated from wall time.
 */
package com.jalvibex.library.util;

import android.content.Context;
import android.os.Build;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.encode.mediacodec.VideoUtilities;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public final class CpuUsageCalculator {

    private final int cpuCount;
    /**
     * Kernel clock ticks per millisecond; falls back to 100 ticks per second, which is 0.1, when
     * no native tick count is obtained.
     */
    private final float clockTicksPerMs;
    private static final String logTag = CpuUsageCalculator.class.getSimpleName();

    public CpuUsageCalculator() {
        cpuCount = cpuCount();
        Context context = SessionManager.getInstance().getApplication();
        Long clockTick = AppStateUtils.isUnsupported(context) ? null : VideoUtilities.getClockTicks();
        if (clockTick == null) {
            JalvibexLogger.logWarning(logTag,"Failed to get ticks per second from native library.");
        }
        clockTicksPerMs = (float)(clockTick == null ? 100 : clockTick) / 1000;
    }

    /**
     * A value of -1 in either field marks a usage that could not be computed.
     */
    public static class CpuUsage {
        public float systemUsage = -1;
        public float processUsage;
    }

    public static class CpuSample {
        public String prevSystemStat;
        public String systemStat;
        public String prevProcessStat;
        public String processStat;
        public long prevTime;
        public long time;

        /**
         * Moves the current values into the prev slots before storing the new ones, so both slots
         * hold data only from the second call on; the first call leaves prevTime at 0.
         */
        public void update(String systemStat, String processStat) {
            prevProcessStat = this.processStat;
            this.processStat = processStat;

            prevSystemStat = this.systemStat;
            this.systemStat = systemStat;

            prevTime = time;
            time = System.currentTimeMillis();
        }

        /**
         * Checks only the process lines, which processCpuUsage parses in both slots; the system
         * lines may be null, since update then uses an estimate.
         */
        public boolean hasBothSamples() {
            return !(StringUtils.isNullOrEmpty(prevProcessStat) ||
                    StringUtils.isNullOrEmpty(processStat));
        }
    }

    public String readProcStat() {

        // On API 26 and later this returns null without reading, so update leaves systemUsage at
        // -1 and estimates the tick delta from wall time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return null;
        RandomAccessFile reader = null;
        String line = null;
        try {
            reader = new RandomAccessFile("/proc/stat", "r");

            // Only the first line is read, the aggregate cpu line summed over all cores.
            line = reader.readLine();
        } catch (IOException ex) {
            JalvibexLogger.logError(logTag, "", ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return line;
    }

    /**
     * Percentage of non-idle ticks among all ticks between two aggregate lines, e.g. prev busy 150
     * idle 1000 and now busy 200 idle 1150 give 50 / 200 * 100 = 25.
     */
    public float cpuUsage(String prevStat, String stat) {
        String[] prevToken = splitStat(prevStat);
        long prevIdle = idleTime(prevToken);
        long prevTotal = totalTime(prevToken);

        String[] tokens = splitStat(stat);
        long idle = idleTime(tokens);
        long total = totalTime(tokens);

        if (prevIdle < 0 || prevTotal < 0 || idle < 0 || total < 0 ) {
            return -1;
        }

        // Rejects counters that did not advance, which also keeps the divisor positive.
        if (total + idle <= prevTotal + prevIdle || total < prevTotal) {
            return -1;
        }
        return (float)(total - prevTotal) / (float)(total + idle - prevTotal - prevIdle) * 100.0f;
    }

    /**
     * Sums every field after the leading cpu label except index 4, the idle field, so the result
     * is busy ticks; any non-numeric field yields -1.
     */
    public long totalTime(String[] tokens) {
        long totalTime = 0;

        for (int i = 1; i < tokens.length; ++i) {
            if (i == 4) {
                continue;
            }
            try {
                totalTime += Long.parseLong(tokens[i]);
            } catch (NumberFormatException ex) {
                JalvibexLogger.logError(logTag, "", ex);
                return -1;
            }
        }

        return totalTime;
    }

    public long idleTime(String[] tokens) {
        long idleTime = 0;

        try {
            idleTime = Long.parseLong(tokens[4]);
        } catch (NumberFormatException ex) {
            JalvibexLogger.logError(logTag, "", ex);
            return -1;
        }

        return idleTime;
    }

    public String readProcessStat(int pid) {
        RandomAccessFile reader = null;
        String line = null;
        try {
            reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");
            line = reader.readLine();
        } catch (IOException ex) {
            JalvibexLogger.logError(logTag, "", ex);
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return line;
    }


    /**
     * Process share of all CPU capacity in the interval, e.g. a process that gained 40 ticks
     * against a totalDelta of 400 scores 10.
     */
    public float processCpuUsage(String prevProcessStat, String processStat, long totalDelta) {
        String[] prevToken = splitStat(prevProcessStat);
        long prevTotalTime = processTime(prevToken);

        String[] tokens = splitStat(processStat);
        long totalTime = processTime(tokens);

        if (prevTotalTime < 0 || totalTime < prevTotalTime ) {
            return -1;
        }

        if (totalDelta <= 0) {
            return -1;
        }

        return 100.0f * (totalTime - prevTotalTime) / totalDelta;
    }

    /**
     * Indexes 13 and 14 hold the utime and stime tick counts of /proc/<pid>/stat; a non-numeric
     * value throws NumberFormatException here instead of yielding -1.
     */
    public long processTime(String[] tokens) {
        long userTime = Long.parseLong(tokens[13]);
        long systemTime = Long.parseLong(tokens[14]);

        return userTime + systemTime;
    }

    /**
     * Collapses whitespace runs first, so the double space after the cpu label in /proc/stat does
     * not create an empty token that would shift every field index.
     */
    public String[] splitStat(String stat) {
        stat = stat.replaceAll("\\s{2,}", " ");
        return stat.split("\\s");
    }

    /**
     * systemUsage stays -1, which is not reported, when either system sample is missing.
     */
    public void update(CpuSample cpuSample, CpuUsage cpuUsage) {
        if (cpuSample.systemStat != null && cpuSample.prevSystemStat != null) {
            cpuUsage.systemUsage = cpuUsage(cpuSample.prevSystemStat, cpuSample.systemStat);
        }

        // Computed whether or not the system lines exist, because the process share needs a raw
        // tick delta, not a percentage.
        long systemTotalDelta = totalDelta(cpuSample);

        cpuUsage.processUsage = processCpuUsage(cpuSample.prevProcessStat, cpuSample.processStat, systemTotalDelta);
    }

    private long totalDelta(CpuSample cpuSample) {
        // Example: 4 CPUs at 0.1 ticks/ms with 1000 ms between samples gives round(400.0) = 400
        // ticks.
        if (cpuSample.prevSystemStat == null || cpuSample.systemStat == null) {
            // can't calculate system stat delta, so try to approximate:
            return Math.round(cpuCount * clockTicksPerMs * (cpuSample.time - cpuSample.prevTime));
        } else {
            String[] tokens = splitStat(cpuSample.prevSystemStat);
            long prevTotal = totalTime(tokens);
            long prevIdle = idleTime(tokens);

            tokens = splitStat(cpuSample.systemStat);
            long curTotal = totalTime(tokens);
            long curIdle = idleTime(tokens);

            return curTotal + curIdle - prevTotal - prevIdle;
        }
    }

    /**
     * On API 17 and later asks the runtime; earlier it counts entries named cpu plus digits under
     * /sys/devices/system/cpu, and returns 1 if that throws, for example when listFiles returns
     * null.
     */
    private int cpuCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            try {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                });

                return files.length;
            } catch (Exception e) {
                JalvibexLogger.logError(logTag, "getCpuCount() method failed.", e);
            }
        }

        return 1;
    }

}
