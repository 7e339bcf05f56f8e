/*
 * Shows the bug report form: summary, description, reporter email, a severity choice and an
 * optional screenshot with drawn annotations. onCreate first asks JalvibexInternalAdapter whether
 * the screen may start, then builds the action bar, views, styling and screenshot, and fills the
 * fields from an optional SendBundleInfo extra. Annotation paths come back from
 * EditScreenshotActivity and are redrawn onto a mutable copy of the screenshot, and they survive
 * recreation through the saved instance state. Sending saves the annotated bitmap and reports true
 * with the collected info, while a confirmed discard reports false with null; both then finish the
 * activity.
 */
package com.jalvibex.library.send;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.R;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.activity.EditScreenshotActivity;
import com.jalvibex.library.b.ConfirmationDialog;
import com.jalvibex.library.b.ConfirmationListener;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.gui.SavedPaintState;
import com.jalvibex.library.util.gui.ViewUtils;
import com.jalvibex.library.view.ColoredPath;
import com.jalvibex.library.view.DrawingView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SendBundleActivity extends Activity {
	private static final String sLogTag = SendBundleActivity.class.getSimpleName();
    private static final boolean sIsVerbose = false;

	/**
	 * Key under which getIntent stores the serializable SendBundleInfo and getSendBundleInfoExtra
	 * reads it back.
	 */
	private static final String EXTRA_SEND_BUNDLE_INFO = "jalvibex:sendBundleInfo";
	private static final String STATE_COLORED_PATHS = "jalvibex:coloredPaths";

	/**
	 * Lets onActivityResult tell the editor's result apart from results meant for the superclass.
	 */
	private static final int EDIT_SCREENSHOT_REQUEST_CODE = 252;

    /**
     * Current annotation strokes, replaced as a whole from the editor result or saved state; an
     * empty list marks the screenshot as not annotated in getScreenshotAttrs.
     */
    private final ArrayList<ColoredPath> mPaths = new ArrayList<ColoredPath>();
    /**
     * Unmodified screenshot that every redraw starts from; it becomes null after the user removes
     * the screenshot.
     */
    private Bitmap mInitialBitmap;
	/**
	 * Mutable copy that mCanvas draws into, shown on screen and saved when the report is sent.
	 */
	private Bitmap mAnnotatedBitmap;

    private View mIssueTypesPanel;
	private TextView mSummaryView;
	private TextView mDescriptionView;
	private TextView mEmailView;
	private View mScreenshotContainer;
	private ImageView mScreenshotView;
	private View mRemoveScreenshotView;
    private TextView mEditScreenshotView;
	/**
	 * mCanvas and mPaint are created only when a usable screenshot exists, which is why
	 * updateCanvasByPaths checks for null.
	 */
	private Canvas mCanvas;
	private Paint mPaint;

	/**
	 * The five severity groups, each carrying a SeverityTag whose selected flag is what
	 * getCheckedSeverity reads.
	 */
	private List<View> mSeverityViews;

	protected TextView mPositiveButton;
	protected View mNegativeButton;
    private TextView mVersionView;

    /**
     * With a null info no extra is added, so the form opens with the default severity and empty
     * summary and description.
     */
    public static Intent getIntent(Context context, SendBundleInfo sendBundleInfo){
        Intent res = new Intent(context, SendBundleActivity.class);
        if (sendBundleInfo != null)
            res.putExtra(EXTRA_SEND_BUNDLE_INFO, sendBundleInfo);
        return res;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        // Calling hidden method to inform about start of activity
        boolean successfulStart = JalvibexInternalAdapter.onSendBundleActivityStarted(this);
		super.onCreate(savedInstanceState);
		// super.onCreate runs before this check because Android requires it even when the activity
		// finishes at once.
		if (!successfulStart){
			finish();
			return;
		}

        // Order matters: initializeViews looks up the buttons in the action bar's custom view, so
        // the action bar must be set up first, and applyStyle and loadScreenshot use the views
        // found there.
        setContentView(R.layout.jalvibex_dialog_send_bundle);
        initializeActionBar();
		initializeViews();
		applyStyle();
		loadScreenshot();

        Intent intent = getIntent();
        SendBundleInfo sendBundleInfo = getSendBundleInfoExtra(intent);
		updateViews(sendBundleInfo);

        DeviceInfoProvider deviceInfo = SessionManager.getInstance().getDeviceInfo();
		// The keyboard opens at once only in portrait on a device not flagged small; otherwise it
		// stays hidden until a field is tapped.
		if (deviceInfo.getOrientation(this) != Configuration.ORIENTATION_LANDSCAPE && !deviceInfo.isSmallVideo(this)){
			getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		// skipping screenshot loading process if we recreate activity
		if (savedInstanceState != null){
			ArrayList<ColoredPath> savedPaths = savedInstanceState.getParcelableArrayList(STATE_COLORED_PATHS);
			mPaths.clear();
			mPaths.addAll(savedPaths);
			// Bitmaps are not saved across recreation, so loadScreenshot has just built a fresh
			// copy and the restored paths are drawn onto it again.
			updateCanvasByPaths(mPaths);
		} else {
			// If this is the first time activity started we should initialize the media store
			// by providing initial screenshot.
			if (mInitialBitmap != null) {
				SessionManager.getInstance().getMediaStore().setInitialScreenshot(mInitialBitmap);
			}
		}
		// Adds a layout listener that shrinks the edit-screenshot label on narrow windows.
		applySettingsForSmallScreen();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Only the paths are saved; the annotated bitmap is rebuilt from them in onCreate.
        outState.putParcelableArrayList(STATE_COLORED_PATHS, mPaths);
	}

	@Override
	public void onBackPressed() {
		// Back works like the cancel button: it asks for confirmation instead of closing at once.
		showRemoveBugDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case EDIT_SCREENSHOT_REQUEST_CODE:
				// A cancelled edit leaves the current paths and bitmap as they were.
				if (resultCode == RESULT_OK){
					List<ColoredPath> paths = EditScreenshotActivity.getResult(data);
					mPaths.clear();
					mPaths.addAll(paths);
					updateCanvasByPaths(mPaths);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}


	}

	/**
	 * Each appearance color may be null, in which case the color from the layout stays in place.
	 */
	private void applyStyle(){
		JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
		if (appearance.ReportBackgroundColor != null){
			View container = findViewById(R.id.scrollView);
			container.setBackgroundColor(appearance.ReportBackgroundColor);
		}

		if (appearance.ReportVersionColor != null){
			mVersionView.setTextColor(appearance.ReportVersionColor);
		}

		if (appearance.ReportTextColor != null){
			mSummaryView.setTextColor(appearance.ReportTextColor);
			mDescriptionView.setTextColor(appearance.ReportTextColor);
			mEmailView.setTextColor(appearance.ReportTextColor);
		}

		if (appearance.ReportEditTextBackgroundColor != null){
			mSummaryView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
			mDescriptionView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
			mEmailView.setBackgroundColor(appearance.ReportEditTextBackgroundColor);
		}

		if (appearance.ReportHintColor != null){
			mSummaryView.setHintTextColor(appearance.ReportHintColor);
			mDescriptionView.setHintTextColor(appearance.ReportHintColor);
			mEmailView.setHintTextColor(appearance.ReportHintColor);
		}

		// Both action bar buttons get a background that shows the clicked color while pressed and
		// the action bar color otherwise.
		setViewClickedBackgroundColor(
				mPositiveButton,
				SendBundleActivity.this,
				appearance.ReportActionBarButtonBackgroundClickedColor,
				R.drawable.jalvibex_action_bar_background_clicked,
				appearance.ReportActionBarColor,
				R.drawable.jalvibex_action_bar_background_normal
		);

		setViewClickedBackgroundColor(
				mNegativeButton,
				SendBundleActivity.this,
				appearance.ReportActionBarButtonBackgroundClickedColor,
				R.drawable.jalvibex_action_bar_background_clicked,
				appearance.ReportActionBarColor,
				R.drawable.jalvibex_action_bar_background_normal
		);

		if (appearance.ReportActionBarTextColor != null){
			mPositiveButton.setTextColor(appearance.ReportActionBarTextColor);
		}
	}

    /**
     * Below Jelly Bean it returns without touching the background, since View.setBackground only
     * exists from that level. For each state a null color falls back to the given drawable
     * resource, otherwise a plain rectangle filled with that color is used. The pressed entry is
     * added before the enabled one because a StateListDrawable picks the first entry that matches,
     * and an enabled button that is pressed would otherwise show the normal drawable.
     */
    @SuppressWarnings("deprecation")
	public static void setViewClickedBackgroundColor(
			View view,
			Context context,
			Integer clickedColor,
			int defaultClickedColorResId,
			Integer normalColor,
			int defaultNormalColorResId
	){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			return;
		}

		Drawable clickedDrawable;
		if (clickedColor == null){
			clickedDrawable = context.getResources().getDrawable(defaultClickedColorResId);
		} else {
			clickedDrawable = new ShapeDrawable(new RectShape());
			Paint paint = ((ShapeDrawable)clickedDrawable).getPaint();
			paint.setColor(clickedColor);
		}

		Drawable normalDrawable;
		if (normalColor == null){
			normalDrawable = context.getResources().getDrawable(defaultNormalColorResId);
		} else {
			normalDrawable = new ShapeDrawable(new RectShape());
			Paint paint = ((ShapeDrawable)normalDrawable).getPaint();
			paint.setColor(normalColor);
		}

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(
				new int[]{android.R.attr.state_pressed},
				clickedDrawable
		);

		drawable.addState(
				new int[]{android.R.attr.state_enabled},
				normalDrawable
		);

		view.setBackground(drawable);
	}

	/**
	 * On every layout change the decor view's width is converted from pixels to dp; for example
	 * 1000 px at density 3.0 gives 333 dp, which is under 360, so the label drops to 13.5 sp,
	 * while 1080 px at the same density gives exactly 360 and keeps its size.
	 */
	private void applySettingsForSmallScreen(){
		DisplayMetrics metrics = SessionManager.getInstance().getDeviceInfo().getDisplayMetrics(this);

		getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Layout passes with no size yet are skipped, so no decision is made before the
				// window is measured.
				if (right == 0 || bottom == 0){
					return;
				}

				int width = v.getWidth();
				if (width == 0){
					return;
				}

				// Compound division on an int truncates, so 333.33 becomes 333.
				width /= metrics.density;
				if (width < 360) {
					mEditScreenshotView.setTextSize(13.5f);
				}
			}
		});
	}

	private void initializeActionBar(){
		JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
		// Without a configured action bar color the dialog background color from resources is
		// used.
		int actionBarBackgroundColor = (appearance.ReportActionBarColor == null) ?
			getResources().getColor(R.color.jalvibex_dialog_background_color) :
			appearance.ReportActionBarColor;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.jalvibex_edit_screenshot_action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarBackgroundColor));
	}

    /**
     * Returns null when the intent is missing or carries no info, which updateViews treats as a
     * fresh report.
     */
    private SendBundleInfo getSendBundleInfoExtra(Intent intent){
        if (intent == null || !intent.hasExtra(EXTRA_SEND_BUNDLE_INFO))
            return null;

        return (SendBundleInfo) intent.getSerializableExtra(EXTRA_SEND_BUNDLE_INFO);
    }

	/**
	 * Confirming reports a cancelled result with no info before finishing; declining leaves the
	 * form open and unchanged.
	 */
	private void showRemoveBugDialog(){
		ConfirmationDialog removeBugDialog = new ConfirmationDialog(this);
		removeBugDialog.setTitleText(getString(R.string.jalvibex_delete_bug_title));
		removeBugDialog.setDescription(getString(R.string.jalvibex_delete_bug_description));
		removeBugDialog.setNegativeText(getString(R.string.jalvibex_delete_bug_decline));
		removeBugDialog.setPositiveText(getString(R.string.jalvibex_delete_bug_accept));
		removeBugDialog.setListener(new ConfirmationListener() {
			@Override
			public void onPositive() {
                // Calling hidden method to inform about result of report bug
                JalvibexInternalAdapter.onSendBundleActivityResult(false, null);

				finish();
			}

			@Override
			public void onNegative() {
			}
		});
		removeBugDialog.show();
	}

	private SendBundleInfo getSendBundleInfo(){
        // The no-video reason is taken from the session at send time, not from the intent extra.
        SendBundleInfo res = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason());
		res.Summary = ViewUtils.getText(mSummaryView);
		res.Description = ViewUtils.getText(mDescriptionView);

		String newEmail = ViewUtils.getText(mEmailView);
		// A changed email is also stored as the reporter email, so later
		// reports start with the same value filled in.
		if (!ObjectUtils.equals(newEmail, SessionManager.getInstance().getReporterEmail())){
			SessionManager.getInstance().setReporterEmail(newEmail);
		}
		res.Email = newEmail;

		res.Severity = getCheckedSeverity();
        res.ScreenshotAttrs = getScreenshotAttrs();

		return res;
	}

    /**
     * Null when there never was a usable screenshot or the user removed it; wasAnnotated is true
     * as soon as one path exists.
     */
    private ScreenshotAttrs getScreenshotAttrs(){
        if (mAnnotatedBitmap == null)
            return null;

        boolean wasAnnotated =  !CollectionUtils.isEmpty(mPaths);
        return new ScreenshotAttrs(mAnnotatedBitmap, wasAnnotated);
    }

	private void initializeViews(){
		mSummaryView = (TextView)findViewById(R.id.summary);
		mDescriptionView = (TextView)findViewById(R.id.description);
		mEmailView = (TextView)findViewById(R.id.email);

		mPositiveButton = (TextView) getActionBar().getCustomView().findViewById(R.id.positiveButton);
		mPositiveButton.setText(R.string.jalvibex_send);
		mPositiveButton.setOnClickListener(positiveButtonClickListener);

		mNegativeButton = getActionBar().getCustomView().findViewById(R.id.negativeButton);
		mNegativeButton.setOnClickListener(negativeButtonClickListener);

        mVersionView = (TextView)findViewById(R.id.version);
        mVersionView.setText(MessageFormat.format("v{0}",getString(R.string.jalvibex_version)));

		initializeSeverityViews();

        mEditScreenshotView = (TextView)findViewById(R.id.editScreenshot);
        mEditScreenshotView.setOnClickListener(mEditScreenshotClickListener);

		mRemoveScreenshotView = findViewById(R.id.removeScreenshot);
		mRemoveScreenshotView.setOnClickListener(mRemoveScreenshotClickListener);

		mScreenshotContainer = findViewById(R.id.screenshotContainer);
		mScreenshotView = (ImageView)findViewById(R.id.screenshot);

        mIssueTypesPanel = findViewById(R.id.issueTypesPanel);

        // Even with the panel hidden, the severity views are still set up and one is selected in
        // updateViews, so getCheckedSeverity still returns a value.
        if (!SessionManager.getInstance().getReportConfig().isSeverityEnabled()){
            mIssueTypesPanel.setVisibility(View.GONE);
        }
	}

	private void loadScreenshot(){
		mInitialBitmap = SessionManager.getInstance().getScreenshot();
		// A zero-width or zero-height bitmap is treated like no screenshot, because a Canvas
		// cannot use an empty bitmap.
		if (mInitialBitmap != null && mInitialBitmap.getWidth() > 0 && mInitialBitmap.getHeight() > 0) {
			// The annotations are drawn on a mutable copy, so the original stays available to
			// redraw from when the paths change.
			mAnnotatedBitmap = mInitialBitmap.copy(mInitialBitmap.getConfig(), true);
			mCanvas = new Canvas(mAnnotatedBitmap);
			mScreenshotView.setImageBitmap(mAnnotatedBitmap);
			mPaint = DrawingView.createPaint(this);
		} else {
			// Without a screenshot the description takes its place, with at least 2 lines on
			// devices flagged small and 3 otherwise.
			hideScreenshotView();

			DeviceInfoProvider deviceInfo = SessionManager.getInstance().getDeviceInfo();
			int minLines = deviceInfo.isSmallVideo(this) ? 2 : 3;
			mDescriptionView.setMinLines(minLines);
		}

		// Additional logging
		if(mInitialBitmap != null && (mInitialBitmap.getWidth() == 0 || mInitialBitmap.getHeight() == 0)){
			JalvibexLogger.logWarning(sLogTag, MessageFormat.format("loadScreenshot(): mInitialBitmap has size ({0};{1})", mInitialBitmap.getWidth(), mInitialBitmap.getHeight()));
		}
	}

	/**
	 * The description keeps its other padding and only its right padding is set to the normal
	 * size.
	 */
	private void hideScreenshotView(){
		mScreenshotContainer.setVisibility(View.GONE);
		mRemoveScreenshotView.setVisibility(View.GONE);

		int paddingRight = Math.round(getResources().getDimension(R.dimen.jalvibex_padding_normal));
		mDescriptionView.setPadding(
				mDescriptionView.getPaddingLeft(),
				mDescriptionView.getPaddingTop(),
				paddingRight,
				mDescriptionView.getPaddingBottom());
	}

	/**
	 * Redraws from scratch: painting the original bitmap first wipes earlier strokes, then paths
	 * are drawn in list order so later ones lie on top, and an empty list just restores the clean
	 * screenshot. Returns early once the screenshot is removed.
	 */
	private void updateCanvasByPaths(List<ColoredPath> paths){
		if (mInitialBitmap == null || mCanvas == null){
			return;
		}

		// Stroke width and color changed below are put back on mPaint by restore at the end.
		SavedPaintState renderer = new SavedPaintState(mPaint);

		mCanvas.drawBitmap(mInitialBitmap, 0, 0, mPaint);

		int defaultStrokeWidth = DrawingView.getStrokeWidth(this);
		for (int i = 0; i < paths.size(); i++){
			ColoredPath path = paths.get(i);
			// For the first path set a stroke width by that path (scaled according to the
			// image width).
			if (i == 0){
				// The first path's normalize result for the bitmap width multiplies the default
				// stroke width, and that width is then used for every path in the list.
				float strokeWidth = path.pathData.normalize(mInitialBitmap.getWidth());
				mPaint.setStrokeWidth(defaultStrokeWidth * strokeWidth);
			}

			mPaint.setColor(path.color);
			ViewUtils.drawPath(path.pathData, mInitialBitmap.getWidth(), mCanvas, mPaint);
		}

		renderer.restore();
		// The canvas writes into the same bitmap the ImageView shows, so invalidating it is enough
		// to show the new strokes.
		mScreenshotView.invalidate();
	}

	/**
	 * Returns the first tag marked selected; if none is, it logs a warning and falls back to the
	 * configured default severity.
	 */
	private IssueSeverity getCheckedSeverity(){
		for (View view : mSeverityViews){
			SeverityTag tag = (SeverityTag)view.getTag();
			if (tag.selected){
				return tag.severity;
			}
		}

		JalvibexLogger.logWarning(sLogTag, "Didn't find selected severity in getCheckedSeverity() method.");
		return SessionManager.getInstance().getReportConfig().getDefaultSeverity();
	}

	/**
	 * Group order here is the order getCheckedSeverity scans; all groups share one click listener
	 * that reads the severity from the tag.
	 */
	private void initializeSeverityViews(){
		mSeverityViews = new ArrayList<View>();
		View veryLow = findViewById(R.id.lowLevelGroup);
		veryLow.setTag(new SeverityTag(veryLow, IssueSeverity.VeryLow));
        mSeverityViews.add(veryLow);

		View medium = findViewById(R.id.middleLevelGroup);
		medium.setTag(new SeverityTag(medium, IssueSeverity.Medium));
        mSeverityViews.add(medium);

		View high = findViewById(R.id.highLevelGroup);
		high.setTag(new SeverityTag(high, IssueSeverity.High));
        mSeverityViews.add(high);

		View critical = findViewById(R.id.criticalLevelGroup);
		critical.setTag(new SeverityTag(critical, IssueSeverity.Critical));
        mSeverityViews.add(critical);

		View blocker = findViewById(R.id.blockerLevelGroup);
		blocker.setTag(new SeverityTag(blocker, IssueSeverity.Blocker));
        mSeverityViews.add(blocker);

		for (View severityView : mSeverityViews){
			severityView.setOnClickListener(mLevelGroupClickListener);
		}
	}

	/**
	 * The email always comes from the stored reporter email, never from the info; with null info,
	 * summary and description keep what the layout holds.
	 */
	private void updateViews(SendBundleInfo info){
		IssueSeverity defaultSeverity = SessionManager.getInstance().getReportConfig().getDefaultSeverity();

		mEmailView.setText(SessionManager.getInstance().getReporterEmail());
		if (info == null){
			updateSeverityViews(defaultSeverity);
		} else {
            mSummaryView.setText(info.Summary);
            mDescriptionView.setText(info.Description);

            IssueSeverity updatedSeverity = info.Severity == null ? defaultSeverity : info.Severity;
            updateSeverityViews(updatedSeverity);
		}
	}

	/**
	 * Marks as selected the one group whose severity equals the argument, with the active color
	 * and a fully opaque icon; the others get the normal text color and 0x33 alpha, about 20%
	 * opacity. If the argument matches no group, none ends up selected and getCheckedSeverity
	 * falls back to the default.
	 */
	private void updateSeverityViews(IssueSeverity selectedIssueSeverity){
		JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
		for (View issueTypeView : mSeverityViews){
			SeverityTag tag = (SeverityTag)issueTypeView.getTag();
			if (tag.severity == selectedIssueSeverity) {
				int issueTypeActiveColor = appearance.ReportSeverityLabelActiveColor == null ?
						getResources().getColor(R.color.jalvibex_active_issue_type_color) :
						appearance.ReportSeverityLabelActiveColor;

				tag.label.setTextColor(issueTypeActiveColor);
                ViewUtils.setImageViewAlpha(tag.icon, 0xff);
				tag.selected = true;
			} else {
				int issueTypeColor = appearance.ReportTextColor == null ?
						getResources().getColor(R.color.jalvibex_dialog_text_color) :
						appearance.ReportTextColor;

				tag.label.setTextColor(issueTypeColor);
                ViewUtils.setImageViewAlpha(tag.icon, 0x33);
				tag.selected = false;
			}
		}
	}

    private final View.OnClickListener mEditScreenshotClickListener = new View.OnClickListener() {
    @Override
		public void onClick(View view) {
			// The current paths and the stored screenshot orientation are passed so the editor
			// opens with the existing annotations.
			int screenshotOrientation = SessionManager.getInstance().getSessionStore().getScreenshotOrientation();
			Intent intent = EditScreenshotActivity.getIntent(SendBundleActivity.this, mPaths, screenshotOrientation);
			startActivityForResult(intent, EDIT_SCREENSHOT_REQUEST_CODE);
		}
	};

	private final View.OnClickListener mRemoveScreenshotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ConfirmationDialog dialog = new ConfirmationDialog(SendBundleActivity.this);
			dialog.setListener(mRemoveScreenshotDialogClickListener);

			dialog.setTitleText(getString(R.string.jalvibex_delete_screenshot_title));
			dialog.setDescription(getString(R.string.jalvibex_delete_screenshot_description));
			dialog.setNegativeText(getString(R.string.jalvibex_delete_screenshot_decline));
			dialog.setPositiveText(getString(R.string.jalvibex_delete_screenshot_accept));

			dialog.show();
		}
	};

	/**
	 * On confirmation the session store is told there is no screenshot and both bitmaps are
	 * recycled and set to null, so sending skips saving, getScreenshotAttrs returns null and later
	 * redraws return early.
	 */
	private final ConfirmationListener mRemoveScreenshotDialogClickListener = new ConfirmationListener() {
		@Override
		public void onPositive() {
			SessionManager.getInstance().getSessionStore().setHaveScreenshot(false);

			mInitialBitmap.recycle();
			mInitialBitmap = null;

			mAnnotatedBitmap.recycle();
			mAnnotatedBitmap = null;

			hideScreenshotView();
		}

		@Override
		public void onNegative() {
		}
	};

	private final View.OnClickListener mLevelGroupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            SeverityTag severity = (SeverityTag)v.getTag();
            updateSeverityViews(severity.severity);
		}
	};

	private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showRemoveBugDialog();
		}
	};

	/**
	 * The annotated bitmap is saved before the result is reported, and getSendBundleInfo runs
	 * while the activity is still open so it can read the fields.
	 */
	private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mAnnotatedBitmap != null){
				SessionManager.getInstance().getMediaStore().saveScreenshot(mAnnotatedBitmap);
			}

            // Calling hidden method to inform about result of bug report dialog
            JalvibexInternalAdapter.onSendBundleActivityResult(true, getSendBundleInfo());

			finish();
		}
	};

	/**
	 * Kept as each severity group's view tag, holding that group's label, icon and selection
	 * state.
	 */
	private class SeverityTag{
		IssueSeverity severity;
		TextView label;
		ImageView icon;
		boolean selected;

		public SeverityTag(View view, IssueSeverity severity){
			this.severity = severity;
			this.label = (TextView)view.findViewById(R.id.text);
			this.icon = (ImageView)view.findViewById(R.id.image);
		}
	}
}
