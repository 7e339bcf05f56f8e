/*
 * Classifies free disk space in bytes into three levels, each with a lower-case text form returned
 * by toString.
 */
package com.jalvibex.library.data;

public enum DiskMemoryLevel {
    Normal("normal"),
    Low("low"),
    Critical("critical");

    /**
     * A null level counts as Normal.
     */
    public static boolean isNormal(DiskMemoryLevel level) {
        return level == DiskMemoryLevel.Normal || level == null;
    }

    /**
     * Below 30 MiB (31,457,280 bytes) gives Critical, below 50 MiB (52,428,800) gives Low,
     * anything else Normal. For example 40 MiB gives Low. The bounds are exclusive, so exactly 30
     * MiB is Low.
     */
    public static DiskMemoryLevel getByFreeDiskMemorySize(long freeDiskSize) {

        if(freeDiskSize < CRITICAL_DISK_MEMORY_LEVEL) {
            return DiskMemoryLevel.Critical;
        }
        else if(freeDiskSize < LOW_DISK_MEMORY_LEVEL) {
            return DiskMemoryLevel.Low;
        }

        return DiskMemoryLevel.Normal;
    }

    private String mStringValue;

    private static final long LOW_DISK_MEMORY_LEVEL = 50 * 1024 * 1024;
    private static final long CRITICAL_DISK_MEMORY_LEVEL = 30 * 1024 * 1024;
	
    DiskMemoryLevel(String stringValue) {
        mStringValue = stringValue;
    }

    public String toString() {
        return mStringValue;
    }
}
