package com.jalvibex.library.data;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

public enum MultiWindowMode {
    No,
    MultiWindow,
    PictureInPicture;

    @TargetApi(Build.VERSION_CODES.N)
    public static MultiWindowMode get(Activity activity) {
        if (activity.isInPictureInPictureMode()) {
            return MultiWindowMode.PictureInPicture;
        }
        return activity.isInMultiWindowMode() ? MultiWindowMode.MultiWindow : MultiWindowMode.No;
    }
}
