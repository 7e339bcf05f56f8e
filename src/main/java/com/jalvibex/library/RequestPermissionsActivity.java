/*
 * A transparent activity that asks for WRITE_EXTERNAL_STORAGE, screen capture, or both in turn,
 * and reports the outcome to ScreenCapture. getIntent sets the two request flags, and onCreate
 * reads them. The storage request comes first, and its result may then start the capture request.
 * A granted capture is handed over at once from onActivityResult. A denied one is held in fields
 * until onStop. Failure paths in onCreate, the permission result and the capture start report "no
 * capture" through informListenerWithoutScreenCapture and finish without animation.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;

import com.jalvibex.library.capture.ScreenCapture;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.util.BackgroundExecutor;
import com.jalvibex.library.util.JalvibexLogger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RequestPermissionsActivity extends Activity {

    private static final String sLogTag = RequestPermissionsActivity.class.getSimpleName();

    private static final boolean sIsVerbose = false;

    /**
     * Used only for the screen-capture request; the storage request uses 1, and
     * onRequestPermissionsResult does not check the code.
     */
    private static final int REQUEST_CODE = 100;

    private static final String EXTRA_EXTERNAL_STORAGE_ACCESS = "jalvibex:externalStorageAccess";
    private static final String EXTRA_VIDEO_RECORDING = "jalvibex:requestVideoRecording";

    private MediaProjectionManager mProjectionManager;

    /**
     * Null means no result is pending for onStop; set only for a cancelled or data-less capture
     * result.
     */
    private Integer mResultCode;
    private Intent mResultIntent;

    private boolean mRequestExternalStorageAccess;
    private boolean mRequestVideoRecording;

    public static Intent getIntent(
            Activity activity,
            boolean requestExternalStorageAccess,
            boolean requestVideoRecording) {

        Intent intent = new Intent(activity, RequestPermissionsActivity.class);

        intent.putExtra(EXTRA_EXTERNAL_STORAGE_ACCESS, requestExternalStorageAccess);
        intent.putExtra(EXTRA_VIDEO_RECORDING, requestVideoRecording);

        return intent;
    }

    /**
     * Check if permission was granted (used primarily for WRITE_EXTERNAL_STORAGE).
     *
     * @param permission permission to check
     *
     * @return true if granted, false otherwise
     */

    public static boolean isPermissionGranted(String permission) {
        // Uses the SDK's stored application as the context; on Marshmallow and later a null
        // context gives false.
        return isPermissionGranted(SessionManager.getInstance().getApplication(), permission);
    }

    /**
     * Check if permission was granted (used primarily for WRITE_EXTERNAL_STORAGE).
     *
     * @param context context that should be used to do the check
     * @param permission permission to check
     *
     * @return true if granted, false otherwise
     */

    public static boolean isPermissionGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                return false;
            }

            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return true; // no run-time permissions pre-Marshmallow
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            ActivityTracker recordingGate = SessionManager.getInstance().getRecordingGate();

            // An excluded activity or an uninitialized gate finishes at once without requesting
            // anything.
            if (recordingGate == null || recordingGate.isActivityExcluded(RequestPermissionsActivity.class)) {
                if (recordingGate == null) {
                    JalvibexLogger.logWarning(sLogTag, "JalvibexEnvironment is not initialized: " + SessionManager.getInstance().isReady());
                }

                finish();
            } else {
                mRequestExternalStorageAccess = getIntent().getBooleanExtra(EXTRA_EXTERNAL_STORAGE_ACCESS, false);
                mRequestVideoRecording = getIntent().getBooleanExtra(EXTRA_VIDEO_RECORDING, false);

                mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                // Requests go out only on the first creation, so a recreated instance does not ask
                // again.
                if (savedInstanceState == null) {
                    if (mRequestExternalStorageAccess) {
                        // Storage comes first; if video was also requested,
                        // onRequestPermissionsResult starts the capture afterwards.
                        requestPermissions(
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                1);
                    } else if (mRequestVideoRecording) {
                        startScreenCaptureActivityOrFinish();
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(sLogTag, "ScreenCapture.onCreate() method failed", e);

            informListenerWithoutScreenCapture();

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Any other request code just finishes.
        if (requestCode == REQUEST_CODE) {
            // A granted capture is handed over in a main-thread post right away; a denial or a
            // missing intent is kept for onStop, after this activity has closed.
            if (resultCode != Activity.RESULT_CANCELED && data != null) {
                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ScreenCapture.getInstance().handleActivityResult(resultCode, data, false);
                        } catch (Exception | OutOfMemoryError e) {
                            JalvibexLogger.logError(sLogTag, "Failed to notify ScreenCapture.", e);
                        }
                    }
                });
            } else {
                mResultCode = resultCode;
                mResultIntent = data;
            }
        }

        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (mResultCode != null) {
                // Counts as last when no tracked activity is open once this one has stopped;
                // ScreenCapture receives that flag.
                boolean lastActivity = SessionManager.getInstance().getRecordingGate().getOpenActivityCount() == 0;

                ScreenCapture.getInstance().handleActivityResult(mResultCode, mResultIntent, lastActivity);
            }
        } catch (Exception | OutOfMemoryError e) {
            informListenerWithoutScreenCapture();

            JalvibexLogger.logError(sLogTag, "ScreenCapture.onStop() method failed", e);
        }

        // Cleared so that a later stop of this instance does not report the same result again.
        mResultCode = null;
        mResultIntent = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // An empty result array, as with an interrupted request, throws here and takes the
            // catch path as a failure.
            boolean didGrant = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (didGrant) {
                JalvibexLogger.logInfo(sLogTag, "Permission: " +  permissions[0] + " was " + grantResults[0]);
            } else {
                JalvibexLogger.logWarning(sLogTag, "User didn't grant WRITE_EXTERNAL_STORAGE permission.");
            }

            // Listeners learn the grant result before capture is started or skipped.
            Jalvibex.getInstance().onListenersResumed(didGrant);

            if (mRequestVideoRecording) {
                startScreenCaptureActivityOrFinish();
            } else {
                informListenerWithoutScreenCapture();

                finish();
            }
        } catch (Exception | OutOfMemoryError e) {
            JalvibexLogger.logError(sLogTag, "ScreenCapture.onRequestPermissionsResult() method failed", e);

            informListenerWithoutScreenCapture();

            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Passing 0 for both animations closes the activity without a visible transition.
        overridePendingTransition(0, 0);
    }

    private void startScreenCaptureActivityOrFinish() {
        // When no activity can handle the capture intent, MediaProjectionUnsupported is recorded
        // as the no-video reason before the listener is told.
        if (!safeStartScreenCaptureActivity()) {
            SessionManager.getInstance().setNoVideoReason(NoVideoReason.MediaProjectionUnsupported);

            informListenerWithoutScreenCapture();

            finish();
        }
    }

    private boolean safeStartScreenCaptureActivity() {
        try {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            return false;
        }

        return true;
    }

    /**
     * RESULT_FIRST_USER with a null intent is the "no capture" signal sent to ScreenCapture;
     * failures here are only logged.
     */
    private void informListenerWithoutScreenCapture() {
        try {
            ScreenCapture.getInstance().handleActivityResult(
                    Activity.RESULT_FIRST_USER,
                    null,
                    false);
        } catch (Exception e) {
            JalvibexLogger.logError(sLogTag, "ScreenCapture.informListenerWithoutScreenCapture() method failed", e);
        }
    }
}
