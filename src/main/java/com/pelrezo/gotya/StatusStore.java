package com.pelrezo.gotya;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's status, kept in the "status" shared preferences so it outlives the process.
 */
public class StatusStore {
    private static StatusStore instance;

    private final SharedPreferences prefs;

    private StatusStore(Context context) {
        prefs = context.getSharedPreferences("status", Context.MODE_PRIVATE);
    }

    public static synchronized StatusStore getInstance() {
        if (instance == null) {
            instance = new StatusStore(App.getContext());
        }
        return instance;
    }

    /**
     * Whether the app is paused; the main screen clears it each time it comes to the front.
     */
    public void setPaused(boolean paused) {
        prefs.edit().putBoolean("paused", paused).apply();
    }
}
