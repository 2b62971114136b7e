/*
 * Builds two notifications, a Drive-permission request and a full-version reminder, through one
 * private builder that, on API 26 and later, first makes sure the app's single channel exists.
 * Both notifications dismiss themselves when tapped, and only the permission one opens an
 * activity; posting them is left to the caller.
 */
package com.pelrezo.gotya.notifications;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelrezo.gotya.App;

/**
 * Builds the app's notifications.
 */
public class NotificationFactory {
    /**
     * Changing this id would create a fresh channel on devices that already have the old one.
     */
    private static final String CHANNEL_ID = "notifications";

    /**
     * Asks the user to grant the account's Drive permission; tapping it starts intent.
     */
    public static Notification buildPermissionNotification(Account account, String message, Intent intent) {
        Context context = App.getContext();
        // Every call uses request code 0, so with FLAG_UPDATE_CURRENT a newer permission
        // notification reuses the same PendingIntent and replaces the extras of an older one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return newBuilder(context)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setSubText(account.name)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Reminds the user of the full version; title and summary are the caller's text.
     */
    public static Notification buildBillingNotification(String title, String summary) {
        return newBuilder(App.getContext())
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(summary)
                .setAutoCancel(true)
                .build();
    }

    /**
     * From API 26 a notification needs a channel; it is created on first use.
     */
    @SuppressWarnings("deprecation")
    private static Notification.Builder newBuilder(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Channels do not exist below API 26, so the channel-less constructor is used.
            return new Notification.Builder(context);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a missing channel is created, so a later change of name or importance here does not
        // reach an existing channel.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
