/*
 * Posts and cancels two status-bar notifications through NotificationManager: one asks the user to
 * re-authorise after a failed sync, and the other reminds them that FBI can be enabled in
 * settings. Each kind has its own fixed notify id, so showing it again replaces the earlier one,
 * and the matching remove method cancels only that kind. Both notifications disappear when tapped
 * and open an activity through a PendingIntent. When the notification service cannot be obtained,
 * each method logs an error and returns without throwing.
 */
package com.sonyericsson.facebook.proxylogin;

import static com.sonyericsson.facebook.proxylogin.Internals.LOG_TAG;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Class implements status bar notification functionality.
 */
public class NotificationHelper {

    private static final String FILE_TAG = "NotificationHelper: ";

    /**
     * The two ids are distinct, so both notifications can be shown at once; a shared id would make
     * each one replace the other.
     */
    private static final int NOTIFICATION_FACEBOOK_SYNC_FAILED_ID = 1;
    private static final int NOTIFICATION_ENABLE_FBI_ID = 2;

    /**
     * Shows status bar notification when auto sync for a key is failed due
     * re-authorization is needed.
     * 
     * @param context Context to be used to access system services.
     */
    public static void showStatusBarNotificationFacebookSyncFailed(Context context) {

        // Get the NotificationManager
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Check that notificationManager was received succesfully
        if (nm != null) {
            // Create notification
            Notification notification = new Notification(
                    R.drawable.fbi_facebook_notification_authorise,
                    null, // no ticker
                    System.currentTimeMillis());

            // Plain assignment, so auto-cancel is the only flag; tapping the notification removes
            // it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Implicit intent: whichever activity handles this action opens when the notification
            // is tapped.
            Intent intent = new Intent(
                    "com.sonyericsson.facebook.intent.action.FBI_AUTHORIZATION");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get notification texts
            String header = context.getResources().getString(
                    R.string.fbservice_fbi_notification_authorise_header_txt);
            // Header and body text both come from resources, so they follow the device locale.
            String text = context.getResources().getString(
                    R.string.fbservice_fbi_notification_authorise_info_txt);

            // Set latest notification information to the notification object
            notification.setLatestEventInfo(context, header, text, pendingIntent);

            // Show notification
            nm.notify(NOTIFICATION_FACEBOOK_SYNC_FAILED_ID, notification);
        } else {
            // The failure is only logged; the caller gets no sign that the notification was not
            // shown.
            Log.e(LOG_TAG, FILE_TAG + "Could not get notification manager");
        }
    }

    /**
     * Remove status bar notification associated with failed sync.
     * 
     * @param context Context to be used to access system services.
     */
    public static void removeNotificationFacebookSyncFailed(Context context) {

        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancelling by id clears only the sync-failed notification; the enable reminder is
            // left alone.
            nm.cancel(NOTIFICATION_FACEBOOK_SYNC_FAILED_ID);
        } else {
            Log.e(LOG_TAG, FILE_TAG + "Could not get notification manager");
        }
    }

    /**
     * Shows status bar notification to remind user that FBI can be enabled in
     * settings.
     * 
     * @param context
     */
    public static void showStatusBarNotificationEnableFBI(Context context) {

        // Get the NotificationManager
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Check that notificationManager was received succesfully
        if (nm != null) {
            // Create notification
            Notification notification = new Notification(
                    R.drawable.fbi_facebook_notification_enable,
                    null, // no ticker
                    System.currentTimeMillis());

            // As with the sync-failed notification, tapping removes it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Explicit component: the tap always opens SettingsActivity in this package, whatever
            // else handles ACTION_MAIN.
            intent.setClassName(context, SettingsActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get notification texts
            String header = context.getResources().getString(
                    R.string.fbservice_fbi_notification_enable_header_txt);
            String text = context.getResources().getString(
                    R.string.fbservice_fbi_notification_enable_info_txt);

            // Set latest notification information to the notification object
            notification.setLatestEventInfo(context, header, text, pendingIntent);

            // Show notification
            nm.notify(NOTIFICATION_ENABLE_FBI_ID, notification);
        } else {
            Log.e(LOG_TAG, FILE_TAG + "showStatusBarNotificationEnableFBI: " +
                    "Could not get notification manager");
        }
    }

    /**
     * Remove status bar notification reminding "enable FBI" to user.
     * 
     * @param context
     */
    public static void removeNotificationFacebookEnableFBI(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Clears only the reminder posted under NOTIFICATION_ENABLE_FBI_ID.
            nm.cancel(NOTIFICATION_ENABLE_FBI_ID);
        } else {
            Log.e(LOG_TAG, FILE_TAG + "removeNotificationFacebookEnableFBI: " +
                    "Could not get notification manager");
        }
    }
}
