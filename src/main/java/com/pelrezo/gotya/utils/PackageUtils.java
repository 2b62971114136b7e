/*
 * Package manager helpers: version info for this or another package, launch intents and icons, a
 * store listing intent, enabling or disabling components, and starting activities without failing
 * when nothing handles the intent. Failures to find a package become fallback values rather than
 * exceptions, except in getActivityIcon.
 */
package com.pelrezo.gotya.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.pelrezo.gotya.App;

public class PackageUtils {

    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package isn't found, the exception message is returned in place of a version
            // name.
            versionName = e.getMessage();
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    public static int getVersionCode(Context context, String packageName) {
        // -1 marks a package that isn't installed.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionCode;
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable appIcon = null;
        try {
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = getLaunchIntent(context, packageName);
            // Null when the package has no launchable activity or isn't found; the icon is that of
            // the activity the launch intent resolves to.
            if (launchIntent != null) appIcon = pm.getActivityIcon(launchIntent);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appIcon;
    }

    public static Intent createMarketIntent(Context context, String packageName) {
        // No handler check is made here; pair with startActivitySafely when no store app may be
        // installed.
        Uri uri = Uri.parse(String.format("market://details?id=%s", packageName));
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static void setComponentEnabled(Context context, ComponentName componentName, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the app running while its own component's state changes.
        pm.setComponentEnabledSetting(componentName,
                enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                       : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        setComponentEnabled(context, new ComponentName(context, component), enabled);
    }

    public static Drawable getActivityIcon(ComponentName componentName) throws PackageManager.NameNotFoundException {
        // Uses the application context from App rather than a caller's context; a missing
        // component throws NameNotFoundException.
        PackageManager pm = getPackageManager();
        return pm.getActivityIcon(componentName);
    }

    private static PackageManager getPackageManager() {
        return App.getContext().getPackageManager();
    }

    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

}
