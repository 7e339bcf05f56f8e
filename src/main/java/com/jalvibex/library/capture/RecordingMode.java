/*
 * Chooses the capture mode; Video is used when sizing projection frames.
 */
package com.jalvibex.library.capture;

public enum RecordingMode {

    Video,
    SingleFrame
}
