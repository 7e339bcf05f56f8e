/*
 * Interface for querying the app's activity state: multi-window mode, whether the current screen
 * is sensitive, whether an SDK screen is open, the open activity count, per-class exclusion, the
 * current activity, and activity times collected into a list the caller supplies.
 */
package com.jalvibex.library;

import android.app.Activity;

import com.jalvibex.library.data.MultiWindowMode;

import java.util.List;
import java.util.Map;

public interface ActivityTracker {
    boolean isInMultiWindowMode();

    boolean isCurrentScreenSensitive();

    MultiWindowMode getMultiWindowMode();

    boolean isSdkScreenOpen();

    int getOpenActivityCount();

    <T extends Activity> boolean isActivityExcluded(Class<T> activityClass);

    void collectActivityTimes(final List<Map.Entry<String, Long>> activityTimes);

    Activity getCurrentActivity();
}
