package com.pelrezo.gotya.utils;

import android.os.Build;
import android.provider.Settings;

import com.pelrezo.gotya.App;

/**
 * Identity of this device. The device id doubles as the serial of its Device record.
 */
public class DeviceInfo {

    public static String getDeviceId() {
        return Settings.Secure.getString(App.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
