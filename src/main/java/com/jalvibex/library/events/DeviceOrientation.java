/*
 * Maps a screen's width, height and rotation angle to one of five orientation constants, each
 * carrying an integer code used in orientation events.
 */
package com.jalvibex.library.events;

/**
 * The stored numbers are ordinal codes, not degrees.
 */
enum DeviceOrientation {
    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);

    private final int code;

    DeviceOrientation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DeviceOrientation fromAngles(int width, int height, int angle) {
        // Landscape means width strictly greater than height, so a square screen counts as
        // portrait. Only 0, 90, 180 and 270 are recognised, 0 and 90 giving one result and 180 and
        // 270 the other; e.g. 1920x1080 at 180 gives LandscapeRight, and 45 gives Unknown.
        boolean landscape = width > height;

        if (angle == 0) {
            return landscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        } else if (angle == 90) {
            return landscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        } else if (angle == 180) {
            return landscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        } else if (angle == 270) {
            return landscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        } else {
            return UIDeviceOrientationUnknown;
        }
    }
}
