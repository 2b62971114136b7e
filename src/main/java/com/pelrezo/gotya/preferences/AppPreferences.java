package com.pelrezo.gotya.preferences;

import android.accounts.Account;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.vending.billing.stub.BillingService;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.ui.BillingActivity;

/**
 * Static accessors over the app's default shared preferences.
 */
public class AppPreferences {
    private static final String KEY_LARGEST_CHANGE_ID = "drive_largest_change_id";
    private static final String KEY_DRIVE_MAX_DAYS = "drive_max_days";
    private static final String KEY_DRIVE_ROOT_URL = "drive_root_url";
    private static final String KEY_DEVICE_ENDPOINT_URL = "device_endpoint_url";
    private static final String KEY_GDRIVE_ACCOUNT = "gdrive_account";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_TOKEN_SERVER_URL = "token_server_url";

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    /**
     * Null until the first full Drive sync has stored one.
     */
    public static Long getLargestChangeId() {
        SharedPreferences prefs = getPrefs();
        return prefs.contains(KEY_LARGEST_CHANGE_ID) ? prefs.getLong(KEY_LARGEST_CHANGE_ID, 0) : null;
    }

    public static void setLargestChangeId(Long changeId) {
        getPrefs().edit().putLong(KEY_LARGEST_CHANGE_ID, changeId).apply();
    }

    /**
     * Events older than this many days are neither uploaded nor listed from Drive.
     */
    public static int getDriveMaxDays() {
        return getPrefs().getInt(KEY_DRIVE_MAX_DAYS, 30);
    }

    public static void setDriveMaxDays(int days) {
        getPrefs().edit().putInt(KEY_DRIVE_MAX_DAYS, days).apply();
    }

    /**
     * Root URL of the Drive API; Drive's own address unless set otherwise.
     */
    public static String getDriveRootUrl() {
        return getPrefs().getString(KEY_DRIVE_ROOT_URL, "https://www.googleapis.com/");
    }

    public static void setDriveRootUrl(String url) {
        getPrefs().edit().putString(KEY_DRIVE_ROOT_URL, url).apply();
    }

    /**
     * Root URL of the device endpoint; DeviceClientBuilder's address unless set otherwise.
     */
    public static String getDeviceEndpointUrl() {
        return getPrefs().getString(KEY_DEVICE_ENDPOINT_URL, "https://device-app.example/_ah/api/");
    }

    public static void setDeviceEndpointUrl(String url) {
        getPrefs().edit().putString(KEY_DEVICE_ENDPOINT_URL, url).apply();
    }

    public static String getGdriveAccountName() {
        return getPrefs().getString(KEY_GDRIVE_ACCOUNT, null);
    }

    /**
     * Another account than the stored one clears the stored change id, so the next Drive sync is
     * a full sync.
     */
    public static void setGdriveAccountName(String accountName) {
        SharedPreferences.Editor editor = getPrefs().edit().putString(KEY_GDRIVE_ACCOUNT, accountName);
        if (!TextUtils.equals(accountName, getGdriveAccountName())) {
            editor.remove(KEY_LARGEST_CHANGE_ID);
        }
        editor.apply();
    }

    /**
     * The Google account of the stored account name, or null when none is stored.
     */
    public static Account getGdriveAccount() {
        String name = getGdriveAccountName();
        return name != null ? new Account(name, "com.google") : null;
    }

    /**
     * Whether the full version has been bought through Google Play billing.
     */
    public static boolean isPaid() {
        return BillingService.isPurchased(BillingActivity.PRODUCT_FULL_VERSION);
    }

    public static boolean isLoggedIn() {
        return getPrefs().getBoolean(KEY_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        getPrefs().edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public static void clearLoggedIn() {
        getPrefs().edit().remove(KEY_LOGGED_IN).apply();
    }

    /**
     * The OAuth2 token endpoint that sign-in exchanges its code at; Google's own unless set
     * otherwise.
     */
    public static String getTokenServerUrl() {
        return getPrefs().getString(KEY_TOKEN_SERVER_URL, "https://oauth2.googleapis.com/token");
    }

    public static void setTokenServerUrl(String url) {
        getPrefs().edit().putString(KEY_TOKEN_SERVER_URL, url).apply();
    }
}
