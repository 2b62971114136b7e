/*
 * Checks that the purchase reminder, once registered on the event bus, posts a notification giving
 * the trial days left. It does not post on the first license events it receives, and it does not
 * post again after the notification has been cleared.
 */
package com.pelrezo.gotya.ui.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.LicenseEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BuyMeReminderTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000. Ten of them make the remaining time read as 10
     * days.
     */
    private static final long DAY = 86400000L;

    @Test
    public void remindsWithTheDaysLeftAfterTheFirstSighting() {
        NotificationManager manager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        BuyMeReminder.register();

        EventBus.getInstance().post(new LicenseEvent(true, false, 0));
        EventBus.getInstance().post(new LicenseEvent(true, true, 10 * DAY));
        // After two events nothing has been posted yet. The same event once more brings the
        // reminder.
        assertNull(notifications.getNotification(4096));

        EventBus.getInstance().post(new LicenseEvent(true, true, 10 * DAY));
        Notification reminder = notifications.getNotification(4096);
        assertEquals("10 days left of the trial", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Buy the full version to keep every feature", reminder.extras.getString(Notification.EXTRA_TEXT));

        manager.cancelAll();
        // Once the notification has been cleared, a further identical event does not post it
        // again.
        EventBus.getInstance().post(new LicenseEvent(true, true, 10 * DAY));
        assertNull(notifications.getNotification(4096));
    }
}
