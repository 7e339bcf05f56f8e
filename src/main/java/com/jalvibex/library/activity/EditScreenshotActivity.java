/*
 * Lets the user draw colored strokes over the session screenshot and hands them back to the
 * caller. A caller builds the launch intent with getIntent, optionally passing earlier paths and a
 * Configuration orientation, and reads the outcome with getResult. onCreate locks the orientation,
 * builds the action bar, then the views, then the label colors and styling, in that order because
 * later steps use views found by earlier ones. The save button's visibility doubles as the
 * unsaved-changes flag: finished strokes and some clears show it, and the back key asks for
 * confirmation only while it is visible.
 */
package com.jalvibex.library.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.b.ConfirmationDialog;
import com.jalvibex.library.b.ConfirmationListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.view.ColoredPath;
import com.jalvibex.library.view.DrawingView;
import com.sherlock.aspectratio.AspectRatioImageView;

import java.util.ArrayList;

public class EditScreenshotActivity extends Activity {

    /**
     * Key of the result extra that holds the drawn paths; handleSaveButtonClick writes it and
     * getResult reads it.
     */
    private static final String ACTIVITY_RESULT = "jalvibex:result";
    private static final String EXTRA_COLORED_PATHS = "jalvibex:coloredPaths";
    private static final String EXTRA_SCREEN_ORIENTATION = "jalvibex:screenOrientation";

    /**
     * Has the same string as EXTRA_COLORED_PATHS but lives in the saved-state bundle, not in the
     * intent, so the two never collide.
     */
    private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

    private View mCancelButton;
    private TextView mSaveButton;
    private DrawingView mDrawingView;
    private RadioGroup mLabelColorsGroup;
    private SparseIntArray mLabelControlIdToColorIdMap;
    private View mClearView;
    private AspectRatioImageView mImageView;
    /**
     * True only when the launch intent carried a non-empty path list; it decides whether clearing
     * counts as a change.
     */
    private boolean mStartedWithPaths;

    /**
     * Returns null when the intent is null or has no result extra, as when the activity ended
     * through cancel without calling setResult.
     */
    public static ArrayList<ColoredPath> getResult(Intent intent) {
        if (intent != null && intent.hasExtra(ACTIVITY_RESULT)) {
            return intent.getParcelableArrayListExtra(ACTIVITY_RESULT);
        }
        return null;
    }

    /**
     * Both extras are optional: a null argument leaves that extra out, giving an empty drawing and
     * no orientation lock.
     */
    public static Intent getIntent(Context context,
                                   ArrayList<ColoredPath> paths,
                                   Integer screenOrientation) {
        Intent intent = new Intent(context, EditScreenshotActivity.class);
        if (paths != null) {
            intent.putExtra(EXTRA_COLORED_PATHS, paths);
        }
        if (screenOrientation != null) {
            intent.putExtra(EXTRA_SCREEN_ORIENTATION, screenOrientation);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the orientation only when the intent names one; the mapping uses live device
        // rotation, see convertScreenOrientationFromConfigurationToActivityInfo.
        setOrientationIfNecessary(getIntent());
        setContentView(R.layout.jalvibex_activity_edit_screenshot);
        // Must come before initializeViews, which looks up the save and cancel buttons inside this
        // action bar's custom view.
        initializeActionBar();
        initializeViews(savedInstanceState);
        initializeStartedWithPath(getIntent());
        // Needs mDrawingView from initializeViews, just as applyStyle needs the buttons found
        // there.
        initializeLabelColors();
        applyStyle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current strokes so that initializeViews restores them after recreation, in
        // preference to the intent's starting paths.
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mDrawingView.getPaths());
    }

    @Override
    public void onBackPressed() {
        // With the save button hidden there is nothing to lose, so back leaves at once without
        // setting a result.
        if (haveChanges()) {
            ConfirmationDialog dialog = new ConfirmationDialog(this);
            dialog.setTitleText(getString(R.string.jalvibex_remove_screenshot_changes_title));
            dialog.setDescription(getString(R.string.jalvibex_remove_screenshot_changes_description));
            dialog.setNegativeText(getString(R.string.jalvibex_remove_screenshot_changes_remove));
            dialog.setPositiveText(getString(R.string.jalvibex_remove_screenshot_changes_save));
            // Positive keeps the edits by returning them as the result; negative discards them by
            // finishing with no result.
            dialog.setListener(new ConfirmationListener() {
                @Override
                public void onPositive() {
                    handleSaveButtonClick();
                }

                @Override
                public void onNegative() {
                    handleCancelButtonClick();
                }
            });
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    private void applyStyle() {
        JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
        SendBundleActivity.setViewClickedBackgroundColor(mSaveButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);
        SendBundleActivity.setViewClickedBackgroundColor(mCancelButton, this, appearance.ReportActionBarButtonBackgroundClickedColor, R.drawable.jalvibex_action_bar_background_clicked, appearance.ReportActionBarColor, R.drawable.jalvibex_action_bar_background_normal);

        // Text and panel colors are optional in the appearance; a null leaves the layout's own
        // color in place.
        if (appearance.ReportActionBarTextColor != null) {
            mSaveButton.setTextColor(appearance.ReportActionBarTextColor);
        }

        if (appearance.ReportBackgroundColor != null) {
            findViewById(R.id.bottomPanel).setBackgroundColor(appearance.ReportBackgroundColor);
        }
    }

    private void initializeActionBar() {
        JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);
        // Falls back to the library's dialog background color when the appearance sets no action
        // bar color.
        actionBar.setBackgroundDrawable(new ColorDrawable(appearance.ReportActionBarColor == null
                ? getResources().getColor(R.color.jalvibex_dialog_background_color)
                : appearance.ReportActionBarColor));
    }

    @SuppressWarnings("deprecation")
    private void initializeViews(Bundle savedInstanceState) {
        mImageView = (AspectRatioImageView) findViewById(R.id.image);

        Bitmap screenshotBitmap = SessionManager.getInstance().getScreenshot();
        // Skips a zero-sized bitmap, whose width-to-height ratio would be infinite or NaN; a
        // 1080x1920 screenshot, for example, gives a ratio of 0.5625.
        if (screenshotBitmap != null && screenshotBitmap.getWidth() != 0 && screenshotBitmap.getHeight() != 0) {
            mImageView.setImageBitmap(screenshotBitmap);
            mImageView.setWidthHeightRatio((float) screenshotBitmap.getWidth() / (float) screenshotBitmap.getHeight());
        } else {
            JalvibexLogger.logWarning(sLogTag, "Last frame is not valid in EditScreenshotActivity");
        }

        mClearView = findViewById(R.id.clear);
        mClearView.setOnClickListener(mClearButtonClickListener);

        mSaveButton = (TextView) getActionBar().getCustomView().findViewById(R.id.positiveButton);
        // Starts hidden; haveChanges reads this visibility, so the activity opens with no pending
        // changes.
        mSaveButton.setVisibility(View.INVISIBLE);
        mSaveButton.setText(R.string.jalvibex_done);
        mSaveButton.setOnClickListener(mSaveButtonClickListener);

        mCancelButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
        mCancelButton.setOnClickListener(mCancelButtonClickListener);

        mDrawingView = (DrawingView) findViewById(R.id.drawingView);
        mDrawingView.setListener(mDrawingViewListener);
        mDrawingView.setTouchContainer((ViewGroup) findViewById(R.id.imageContainer));

        // Saved state wins over the intent, so strokes drawn before a rotation are not replaced by
        // the starting paths.
        if (savedInstanceState != null) {
            ArrayList<ColoredPath> coloredPaths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
            mDrawingView.setPaths(coloredPaths);
        } else if (getIntent() != null && getIntent().hasExtra(EXTRA_COLORED_PATHS)) {
            ArrayList<ColoredPath> startWithPaths = getIntent().getParcelableArrayListExtra(EXTRA_COLORED_PATHS);
            mDrawingView.setPaths(startWithPaths);
        }
    }

    private void initializeLabelColors() {
        // Every radio button in the group needs an entry in the map below, because
        // SparseIntArray.get returns 0 for an id it does not hold.
        int DEFAULT_COLOR_ID = R.id.blue;

        mLabelControlIdToColorIdMap = new SparseIntArray();
        mLabelControlIdToColorIdMap.put(R.id.blue, R.color.jalvibex_screenshot_label_blue_color);
        mLabelControlIdToColorIdMap.put(R.id.red, R.color.jalvibex_screenshot_label_red_color);
        mLabelControlIdToColorIdMap.put(R.id.yellow, R.color.jalvibex_screenshot_label_yellow_color);
        mLabelControlIdToColorIdMap.put(R.id.green, R.color.jalvibex_screenshot_label_green_color);

        mLabelColorsGroup = (RadioGroup) findViewById(R.id.colorsGroup);
        mLabelColorsGroup.setOnCheckedChangeListener(mLabelColorCheckedChangeListener);

        RadioButton defaultColorButton = (RadioButton) mLabelColorsGroup.findViewById(DEFAULT_COLOR_ID);
        defaultColorButton.setChecked(true);

        // Sets the paint color directly as well, so the drawing view gets the default color
        // whether or not the check above fires the group listener.
        int defaultColorResourceId = mLabelControlIdToColorIdMap.get(DEFAULT_COLOR_ID);
        mDrawingView.setPaintColor(getResources().getColor(defaultColorResourceId));
    }

    private void initializeStartedWithPath(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_COLORED_PATHS)) {
            // Reads getIntent() instead of the parameter; onCreate passes getIntent(), so both are
            // the same object here.
            ArrayList<ColoredPath> startWithPaths = getIntent().getParcelableArrayListExtra(EXTRA_COLORED_PATHS);
            // An empty list counts as starting without paths, so clearing later is not treated as
            // a change.
            mStartedWithPaths = startWithPaths != null && !startWithPaths.isEmpty();
        } else {
            mStartedWithPaths = false;
        }
    }

    private void setOrientationIfNecessary(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_SCREEN_ORIENTATION)) {
            // The ORIENTATION_UNDEFINED default is never used here, because hasExtra was checked
            // first.
            setRequestedOrientation(convertScreenOrientationFromConfigurationToActivityInfo(intent.getIntExtra(EXTRA_SCREEN_ORIENTATION, Configuration.ORIENTATION_UNDEFINED)));
        }
    }

    private void handleSaveButtonClick() {
        Intent intent = new Intent();
        // Returns the whole current path list, including any starting paths the user kept.
        intent.putExtra(ACTIVITY_RESULT, mDrawingView.getPaths());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void handleCancelButtonClick() {
        finish();
    }

    private boolean haveChanges() {
        // Starting paths alone do not make this true; only a finished stroke, or a clear after
        // starting with paths, does.
        return mSaveButton.getVisibility() == View.VISIBLE;
    }

    // Picks the reverse orientation when the display is rotated by more than 90 degrees.
    private static int convertScreenOrientationFromConfigurationToActivityInfo(int screenOrientation) {
        // Both values come from the live device state, not from the intent: a landscape request
        // while the device is landscape at 270 degrees yields REVERSE_LANDSCAPE, while at 90
        // degrees it yields plain LANDSCAPE.
        int rotationDegrees = SessionManager.getInstance().getDeviceInfo().getRotationDegrees(SessionManager.getInstance().getApplication());
        int configOrientation = SessionManager.getInstance().getDeviceInfo().getOrientation(SessionManager.getInstance().getApplication());

        switch (screenOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (rotationDegrees != 0 && rotationDegrees != 90 && configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            case Configuration.ORIENTATION_PORTRAIT:
                if (rotationDegrees != 0 && rotationDegrees != 90 && configOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            // Any other value, ORIENTATION_UNDEFINED included, maps to plain landscape.
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    private final RadioGroup.OnCheckedChangeListener mLabelColorCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // checkedId is a radio button id; the map turns it into a color resource id, which
            // getColor resolves to an ARGB value.
            int colorId = mLabelControlIdToColorIdMap.get(checkedId);
            int labelColor = getResources().getColor(colorId);
            mDrawingView.setPaintColor(labelColor);
        }
    };

    @SuppressWarnings("deprecation")
    private final View.OnClickListener mClearButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Animation animation = AnimationUtils.loadAnimation(EditScreenshotActivity.this, R.anim.jalvibex_clear_screenshot);
            mClearView.startAnimation(animation);
            // Removes every path, starting ones included.
            mDrawingView.clear();

            // If the activity started with paths, clearing removed saved work and counts as a
            // change; if it started empty, clearing returns to the start, so the button hides even
            // after strokes were drawn.
            if (mStartedWithPaths) {
                mSaveButton.setVisibility(View.VISIBLE);
            } else {
                mSaveButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    private final View.OnClickListener mSaveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleSaveButtonClick();
        }
    };

    private final View.OnClickListener mCancelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleCancelButtonClick();
        }
    };

    private final DrawingView.Listener mDrawingViewListener = new DrawingView.Listener() {
        @Override
        public void onStrokeFinished() {
            // Every finished stroke marks the drawing as changed; only a clear in an activity that
            // started empty hides the button again.
            mSaveButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Declared last but static, so it is set before any instance method logs with it.
     */
    private static final String sLogTag = EditScreenshotActivity.class.getSimpleName();
}
