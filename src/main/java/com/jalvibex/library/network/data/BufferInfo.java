/*
 * Pairs a byte buffer with the IsExceeded flag; both are fixed at construction.
 */
package com.jalvibex.library.network.data;

public class BufferInfo {
    public final byte[] Buffer;
    public final boolean IsExceeded;

    public BufferInfo(byte[] buffer, boolean isExceeded)
    {
        this.Buffer = buffer;
        this.IsExceeded = isExceeded;
    }
}
