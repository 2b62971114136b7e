package com.pelrezo.gotya.utils;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.receivers.AdminReceiver;

/**
 * Screen lock policies of the app's device administrator, which must be active.
 */
public class DevicePolicyUtils {

    /**
     * Asks for a numeric screen lock when the current one is numeric. False when the device has no
     * screen lock; true with any lock, a pattern too.
     */
    public static boolean setNumericPasswordQuality() {
        KeyguardManager keyguard = (KeyguardManager) App.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return applyPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) || keyguard.isKeyguardSecure();
    }

    /**
     * Sets the password quality only if the current screen lock meets it, and tells whether it
     * does. Otherwise the earlier quality stays.
     */
    public static boolean applyPasswordQuality(int quality) {
        DevicePolicyManager dpm = App.getDevicePolicyManager();
        ComponentName admin = new ComponentName(App.getContext(), AdminReceiver.class);
        int previous = dpm.getPasswordQuality(admin);

        dpm.setPasswordQuality(admin, quality);
        if (dpm.isActivePasswordSufficient()) {
            return true;
        }
        dpm.setPasswordQuality(admin, previous);
        return false;
    }
}
