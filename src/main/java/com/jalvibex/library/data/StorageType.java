package com.jalvibex.library.data;

/**
 * Where a generation's capture files live.
 */
public enum StorageType {
    Internal,
    External
}
