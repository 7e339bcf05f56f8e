package com.jalvibex.library.data;

/**
 * What opened the report screen.
 */
public enum ReportType {
    FromCode,
    ShakeDevice
}
