/*
 * Shows a rating prompt dialog once usage conditions are met and keeps its state in the "rating"
 * shared preferences. showIfEligible checks install age, time since the last showing and two
 * stored flags before it starts the activity. Each showing records its time and count. The
 * positive button opens the store page and stops future prompts, the negative button only stops
 * them, and the neutral button just closes the dialog.
 */
package com.pelrezo.gotya.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.utils.PackageUtils;
import com.pelrezo.gotyalite.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class RateMeActivity extends DialogActivity {
    /**
     * Loaded once from the application context and reused by every static helper.
     */
    private static SharedPreferences prefs;
    /**
     * The app must have been installed 8 hours, 1 hour must pass between showings, and the
     * negative button stays hidden for the first 3 showings.
     */
    protected static long minInstallMillis = TimeUnit.HOURS.toMillis(8);
    protected static long minShowIntervalMillis = TimeUnit.HOURS.toMillis(1);
    protected static int minShowCount = 3;
    private View.OnClickListener clickListener = new ButtonClickListener(this);


    public synchronized static void showIfEligible(Context context) {
            // Checks run in order and stop at the first false one. The first call stores the
            // install time, so its age is about 0 and the prompt is first possible 8 hours after
            // that call.
            if (getInstalledAge()     >= minInstallMillis &&
                getTimeSinceShown() >= minShowIntervalMillis &&
                !isRatingDisabled() &&
                shouldShow()) {

                Intent ratingIntent = new Intent(context, RateMeActivity.class);

                // Starting an activity from a context that is not an activity needs a new task.
                if (!(context instanceof Activity)) {
                    ratingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(ratingIntent);
            }
    }


    protected static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = App.getContext().getSharedPreferences("rating", Context.MODE_PRIVATE);
        }
        return prefs;
    }


    protected static SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }


    protected static boolean isRatingDisabled() {
        // Returns true until the "enabled" key is stored as true, so by default the prompt is not
        // shown.
        return !getPrefs().getBoolean("enabled", false);
    }


    public static boolean shouldShow() {
        return !getPrefs().getBoolean("nevershowagain", false);
    }


    public static void disableShowAgain() {
        getEditor().putBoolean("nevershowagain", true).apply();
    }


    protected static long getInstalledAge() {
        long installed = getPrefs().getLong("installed", 0);

        if (installed == 0) {
            getEditor().putLong("installed", installed = System.currentTimeMillis()).apply();
        }
        return System.currentTimeMillis() - installed;
    }


    protected static long getTimeSinceShown() {
        // Before the first showing the stored time is 0, so the age is the full current time and
        // passes the interval check.
        return System.currentTimeMillis() - getPrefs().getLong("shownat", 0);
    }


    protected void recordShown() {
        // The count is read before its own edit is applied, so it counts up by one per showing.
        getEditor().putLong("shownat", System.currentTimeMillis()).apply();
        int numShown = getPrefs().getInt("shown",0);
        getEditor().putInt("shown",numShown + 1).apply();
    }


    protected int getShownCount() {
        return getPrefs().getInt("shown", 0);
    }


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setMessage(R.string.rateme_message);
        setTitle(R.string.app_name);
        setTitleIcon(R.drawable.ic_launcher);
        setIconResource(R.drawable.icon_rating);
        setNegativeButton(R.string.rateme_negative, clickListener);
        setPositiveButton(R.string.rateme_positive, clickListener);
        setNeutralButton(R.string.rateme_neutral, clickListener);

        // The count is read before recordShown, so showings with counts 0, 1 and 2 hide the
        // negative button and the fourth showing offers it.
        if (getShownCount() < minShowCount) {
            getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
        recordShown();
    }


    private static class ButtonClickListener implements View.OnClickListener {
        /**
         * Held weakly so the listener field does not keep a finished activity reachable.
         */
        private WeakReference<RateMeActivity> activityRef;

        ButtonClickListener(RateMeActivity activity) {
            this.activityRef = new WeakReference<RateMeActivity>(activity);
        }

        @Override
        public void onClick(View view) {
            RateMeActivity activity = activityRef.get();

            if (activity != null) {
                switch (view.getId()) {
                    case R.id.button_positive:
                        disableShowAgain();
                        activity.startActivity(PackageUtils.createMarketIntent(activity, activity.getPackageName()));
                        activity.finish();
                        break;
                    case R.id.button_neutral:
                        activity.finish();
                        break;

                    case R.id.button_negative:
                        disableShowAgain();
                        activity.finish();
                        break;
                }
            }
        }
    }
}
