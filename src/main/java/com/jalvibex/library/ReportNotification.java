/*
 * Shows and hides one ongoing notification that opens SendBundleActivity when tapped. show posts
 * it only when it is not already shown and AppStateUtils does not report notifications as
 * suppressed; hide cancels it by the same fixed id and clears the shown flag so the next show
 * posts again. The NotificationManager, the Notification.Builder and, on Android O and later, the
 * notification channel are created lazily and cached in fields. The builder is rebuilt only when
 * the resolved title changes, and the title comes from SessionManager's appearance, falling back
 * to the library's string resource.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.send.SendBundleActivity;
import com.jalvibex.library.util.AppStateUtils;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

public class ReportNotification {
    private static final String TAG = ReportNotification.class.getSimpleName();

    /**
     * Fixed id used by notify in show and cancel in hide, so one notification at most is posted
     * and hide removes the one show posted.
     */
    private static final int REPORT_NOTIFICATION = 798952150;
    /**
     * Cached together with lastTitle; buildNotification reuses it while the resolved title is
     * unchanged.
     */
    private Notification.Builder builder;

    private NotificationManager notificationManager;

    /**
     * True from a successful show until the next hide; only hide clears it, so repeated show calls
     * in between post nothing.
     */
    private boolean shown;

    private String lastTitle;

    /**
     * Limits the missing-resource error in resolveTitle to one log per instance, since the title
     * is resolved again on every show.
     */
    private boolean notFoundLogged;

    /**
     * Typed as Object so the field does not name NotificationChannel, which exists only from
     * Android O; non-null once createChannel has registered the channel.
     */
    private Object channel;

    @SuppressLint("NewApi")
    public void show(Context context) {
        if (this.shown) {
            return;
        }

        // When suppressed, nothing is posted and shown stays false, so a later call tries again.
        if (AppStateUtils.isNotificationSuppressed(context)) {
            return;
        }

        // On Android O and later the channel must exist before a notification carrying its id is
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
        }

        Notification.Builder notificationBuilder = buildNotification(context);
        Notification notification;
        // Before Jelly Bean the builder exposes getNotification instead of build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        }
        else {
            notification = notificationBuilder.getNotification();
        }

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(REPORT_NOTIFICATION, notification);

        // Set only after notify has returned, so an exception while building or posting leaves
        // shown false.
        this.shown = true;
    }

    public void hide(Context context) {
        // When suppressed, hide neither cancels nor resets shown; otherwise it cancels even when
        // show never posted anything.
        if (AppStateUtils.isNotificationSuppressed(context)) {
            return;
        }

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.cancel(REPORT_NOTIFICATION);
        this.shown = false;
    }

    private Notification.Builder buildNotification(Context context) {
        String title = resolveTitle(context);
        // ObjectUtils.equals compares the new title with the one the cached builder was made for;
        // a first call or a changed title builds a fresh builder.
        if (builder == null || !ObjectUtils.equals(title, lastTitle)) {
            Notification.Builder result = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.jalvibex_anteater_icon_white)
                    .setContentTitle(title)
                    .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                    .setOngoing(true);

            // Only HUAWEI devices running API 21 through 23 get a large icon; the cast requires
            // that drawable to load as a BitmapDrawable.
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Drawable bigDrawable = context.getResources().getDrawable(R.drawable.jalvibex_anteater_red_icon_big);
                result = result.setLargeIcon(((BitmapDrawable) bigDrawable).getBitmap());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result = result.setShowWhen(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result = result.setCategory(Notification.CATEGORY_SERVICE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Must match the id that createChannel registers, or the notification would refer
                // to a channel that does not exist.
                result = result.setChannelId("JalvibexChannel_12345");
            }

            Intent intent = new Intent(context, SendBundleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
            // extras each rebuild; from Android 12 a mutability flag is required.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            result = result.setContentIntent(pendingIntent);

            // Builder and title are stored together so the reuse check in the next call compares
            // against the title this builder shows.
            builder = result;
            lastTitle = title;
        }

        return builder;
    }

    /**
     * Tries the appearance's literal title first, then its string resource id, and falls back to
     * the library's default title when there is no appearance, no usable id, or the id is not
     * found.
     */
    private String resolveTitle(Context context) {
        String defaultTitle = context.getString(R.string.jalvibex_notification_report_title);
        JalvibexAppearance appearance = SessionManager.getInstance().getAppearance();
        if (appearance == null) {
            return defaultTitle;
        }

        if (!StringUtils.isNullOrEmpty(appearance.NotificationTitle)) {
            return appearance.NotificationTitle;
        }

        // A null or 0 resource id is treated as no title resource and yields the default.
        if (appearance.NotificationTitleResId == null || appearance.NotificationTitleResId == 0) {
            return defaultTitle;
        }

        try {
            return context.getString(appearance.NotificationTitleResId);
        } catch (Resources.NotFoundException nfe) {
            if (!notFoundLogged) {
                JalvibexLogger.logError(TAG, "Failed to find notification with id " + appearance.NotificationTitleResId, nfe);
                notFoundLogged = true;
            }

            return defaultTitle;
        }
    }

    private NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(Context context) {
        if (channel == null) {
            String id = "JalvibexChannel_12345";
            CharSequence name = context.getString(R.string.jalvibex_lib_name);
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            getNotificationManager(context).createNotificationChannel(mChannel);

            channel = mChannel;
        }
    }
}
