package com.jalvibex.library.hiding;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.jalvibex.library.SessionManager;
import com.jalvibex.library.data.JalvibexState;
import com.jalvibex.library.events.ActivityLifecycleTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InputHistoryTest {
    private Activity activity;
    private FrameLayout root;
    private InputHistory history;
    private int mode;

    @Before
    public void setUp() {
        SessionManager.getInstance().initialize(RuntimeEnvironment.getApplication(), null, "test");
        SessionManager.getInstance().setRecordingGate(new ActivityLifecycleTracker());
        SessionManager.getInstance().getDeviceInfo().resetCache(RuntimeEnvironment.getApplication());
        mode = SessionManager.getInstance().getDeviceInfo().getOrientation(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        history = new InputHistory(new JalvibexState());
    }

    @Test
    public void secureViewStaysCoveredForTheFrameWindowAfterItHides() {
        View secure = addView(new View(activity), 10, 20);
        addView(new View(activity), 10, 100);
        Rect rectangle = new Rect(0, 200, 40, 240);

        history.addView(secure, false);
        history.addRectangle(rectangle);
        Rect secureRect = screenRect(secure);

        long now = System.currentTimeMillis();
        assertEquals(Arrays.asList(secureRect, rectangle), coverage(now - 150, now));

        secure.setVisibility(View.GONE);
        now = System.currentTimeMillis();
        // a frame drawn just before the view went away still needs it covered
        assertEquals(Arrays.asList(secureRect, rectangle), coverage(now - 150, now));
        long later = now + 1000;
        assertEquals(Arrays.asList(rectangle), coverage(later - 150, later));

        secure.setVisibility(View.VISIBLE);
        history.removeView(secure);
        history.removeRectangle(new Rect(rectangle));
        assertEquals(ScreenCoverage.None, history.getCoverage(later - 150, later, mode, true).coverage);
    }

    @Test
    public void passwordFieldsAreHiddenAndTheirFocusAndTypingCountAsInput() {
        EditText plain = (EditText) addView(new EditText(activity), 10, 20);
        EditText password = (EditText) addView(new EditText(activity), 10, 100);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // an address or URI field is no password field
        EditText address = (EditText) addView(new EditText(activity), 10, 180);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        plain.requestFocus();
        long start = System.currentTimeMillis();

        history.trackActivity(activity);
        long now = System.currentTimeMillis();
        assertEquals(Arrays.asList(screenRect(password)), coverage(now - 150, now));
        assertFalse(history.hasInput(false));
        assertFalse(history.hasUiInputSince(start));

        password.requestFocus();
        assertTrue(history.hasInput(false));
        assertTrue(history.hasInputFor(activity));
        assertTrue(history.hasTapSince(start));
        assertFalse(history.hasPressSince(start));

        password.setText("secret");
        assertTrue(history.hasPressSince(start));

        plain.requestFocus();
        assertFalse(history.hasInput(true));
        assertTrue(history.hasInputSince(start));
        assertFalse(history.hasInputSince(System.currentTimeMillis() + 1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void webViewCoversOnlyTheReportedElementsScaledToTheScreen() {
        WebView webView = (WebView) addView(new WebView(activity), 30, 50);
        // Robolectric's WebView ignores layout (no web engine): place it by hand
        webView.setLeft(30);
        webView.setTop(50);
        webView.setRight(230);
        webView.setBottom(110);

        history.addWebView(webView);
        history.updateViews("[{\"type\":\"password\",\"rect\":{\"left\":10,\"top\":10,\"right\":30,\"bottom\":20}}]");

        Rect view = screenRect(webView);
        long now = System.currentTimeMillis();
        assertEquals(Arrays.asList(new Rect(view.left + 20, view.top + 20, view.left + 60, view.top + 40)), coverage(now - 150, now));

        // a scroll past the slop, short of a jump, counts as a gesture
        assertFalse(history.hasGestureSince(now));
        webView.scrollTo(0, 10);
        assertTrue(history.hasGestureSince(now));
    }

    @Test
    public void onlyViewsInSystemWindowsAreSystemOverlays() {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new View(activity));
        dialog.show();
        View inDialog = dialog.getWindow().getDecorView();
        assertFalse(new HiderBase(inDialog, inDialog, false).isSystemOverlay(inDialog));

        View overlay = new View(activity);
        activity.getWindowManager().addView(overlay, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        assertTrue(new HiderBase(overlay, overlay, false).isSystemOverlay(overlay));
    }

    private View addView(View view, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 60);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(view, params);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private List<Rect> coverage(long minTime, long maxTime) {
        List<Rect> result = new ArrayList<>();
        for (CoveredRect rect : history.getCoverage(minTime, maxTime, mode, true).rects) {
            result.add(rect.value);
        }
        return result;
    }
}
