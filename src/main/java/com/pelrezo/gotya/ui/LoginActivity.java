package com.pelrezo.gotya.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrezo.gotya.Intents;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotyalite.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The login gate of the main screen. While nobody is logged in, the main screen shows the login
 * screen, which signs in a Google account through OAuth2RequestActivity and keeps it as the Drive
 * account. The gate itself is not an activity (Activity's own onUserInteraction would clash with
 * the static one); its screen is the nested Screen activity.
 */
public class LoginActivity {
    /** Set once the login screen has been shown for the current main screen. */
    private static boolean shown;

    /**
     * Shows the login screen when nobody is logged in and returns true. A main screen that comes
     * back without a login, because the user left the login screen, finishes instead.
     */
    public static boolean showIfNeeded(Activity main) {
        if (AppPreferences.isLoggedIn()) {
            return false;
        }
        if (shown) {
            main.finish();
        } else {
            shown = true;
            main.startActivity(new Intent(main, Screen.class));
        }
        return true;
    }

    /**
     * The login lasts until disconnect, so interactions change nothing at the gate.
     */
    public static void onUserInteraction() {
    }

    /**
     * The next main screen shows the login screen again if it is needed.
     */
    public static void onMainFinished() {
        shown = false;
    }

    /**
     * The login screen.
     */
    public static class Screen extends org.holoeverywhere.app.Activity {
        private static final int REQUEST_SIGN_IN = Intents.newRequestCode();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sign-in asks for the Drive access the sync needs.
                    startActivityForResult(new Intent(Screen.this, OAuth2RequestActivity.class)
                            .putStringArrayListExtra("scopes", new ArrayList<String>(Arrays.asList(
                                    "https://www.googleapis.com/auth/drive.file",
                                    "https://www.googleapis.com/auth/drive.appdata")))
                            .putExtra("client_id", getString(R.string.oauth_client_id))
                            .putExtra("client_secret", getString(R.string.oauth_client_secret)),
                            REQUEST_SIGN_IN);
                }
            });
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_SIGN_IN && resultCode == RESULT_OK) {
                AppPreferences.setGdriveAccountName(data.getStringExtra("authAccount"));
                AppPreferences.setLoggedIn(true);
                // Finished first, so the main screen below is on top and relaunches for the account.
                finish();
                MainActivity.restartApp(this);
            }
        }
    }
}
