package com.pelrezo.gotya;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's services: whether they run, and the notifications they show.
 */
public class AppServices {
    private static final AppServices instance = new AppServices();

    public static AppServices getInstance() {
        return instance;
    }

    /**
     * The services run while the app is enabled.
     */
    public boolean isEnabled() {
        return App.isEnabled();
    }

    public void showNotification(int id, Notification notification) {
        NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }
}
