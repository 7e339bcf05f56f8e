package com.jalvibex.library.capture.trigger;

import android.content.res.Configuration;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.hiding.InputHistory;
import com.jalvibex.library.util.gui.ViewUtils;

/**
 * For device type 1, returns true if the app window has no focus or got it less than 150 ms ago (unless forced).
 */
public class WindowFocusCondition implements TriggerCondition {

    @Override
    public boolean shouldTrigger(InputHistory inputHistory, ActivityTracker activityTracker, boolean forceIfAllowed, boolean startedFromEvent) {
        SessionManager session = SessionManager.getInstance();
        // Device type 1 is UI_MODE_TYPE_NORMAL (a phone or tablet, not a TV, car or watch).
        int device = session.getApplication().getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        boolean hasWindowFocus = ViewUtils.hasAppWindowFocus(session.getApplication());
        // Focus state is written to the session here as a side effect, even when the device type
        // is not 1.
        SessionManager.getInstance().state.setAppWindowHasFocus(hasWindowFocus);
        long sinceFocused = System.currentTimeMillis() - SessionManager.getInstance().state.getLastAppWindowFocusedTimestamp();

        // Returns true without focus, or within 150 ms after gaining focus unless forced; other
        // device types never trigger.
        return (device == Configuration.UI_MODE_TYPE_NORMAL) && (!hasWindowFocus || (!forceIfAllowed && sinceFocused < 150L));
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
