/*
 * Immutable holder for one DiskMemoryLevel value, set once by the constructor for testing.
 */
package com.jalvibex.library.data;

public class JalvibexEnvironmentTestSettings {

    public final DiskMemoryLevel DiskMemoryLevel;

    public JalvibexEnvironmentTestSettings(final DiskMemoryLevel diskMemoryLevel) {
        this.DiskMemoryLevel = diskMemoryLevel;
    }
}
