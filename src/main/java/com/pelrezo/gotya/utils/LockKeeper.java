/*
 * Pairs a wake lock with a Wi-Fi lock so both are taken and dropped together, each tagged with the
 * package name.
 */
package com.pelrezo.gotya.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

/**
 * Auxiliary wrapper for WakeLock and WifiLock.
 */
public class LockKeeper {
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Full high-performance Wi-Fi mode where the platform offers it, plain full mode before that;
     * callers can pass it as wifiLockMode.
     */
    @SuppressLint("InlinedApi")
    public static final int WIFI_MODE = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1
            ? WifiManager.WIFI_MODE_FULL
            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;


    public LockKeeper(Context context, int wakeLockMode, int wifiLockMode) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wakeLock = pm.newWakeLock(wakeLockMode, context.getPackageName());
        wifiLock = wm.createWifiLock(wifiLockMode, context.getPackageName());
    }

    public void acquire() {
        // Acquiring only when not held keeps each lock's reference count at one, so a single
        // release() undoes any number of acquire() calls.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public boolean isHeld() {
        return wakeLock.isHeld() || wifiLock.isHeld();
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

}
