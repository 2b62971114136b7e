package com.pelrezo.gotya;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelrezo.gotya.receivers.AdminReceiver;

/**
 * The application; gives static access to the application Context.
 */
public class App extends org.holoeverywhere.app.Application {
    private static App instance;

    public App() {
        // Set on construction, so content providers created before onCreate can use it.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The app is enabled while its device administrator is active.
     */
    public static boolean isEnabled() {
        return getDevicePolicyManager().isAdminActive(new ComponentName(instance, AdminReceiver.class));
    }

    public static DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
