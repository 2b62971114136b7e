/*
 * Checks when the rate-me prompt is launched and what its three buttons do. setUp wipes the
 * prompt's preferences and registers the prompt on the event bus, so every test starts with no
 * stored timestamps or counts. A trigger event starts the prompt from the application context,
 * while a context event starts it from the activity it carries. The set helper backdates a stored
 * timestamp so the time rules can be tested without waiting.
 */
package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.ContextEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.RateMeTriggerEvent;
import com.pelrezo.gotya.ui.controllers.RateMePrompt;
import com.pelrezo.gotyalite.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RateMeActivityTest {
    private ShadowApplication app;

    @Before
    public void setUp() {
        app = shadowOf(RuntimeEnvironment.getApplication());
        RateMeActivity.getEditor().clear().commit();
        RateMePrompt.register();
    }

    private static void set(String key, long hoursAgo) {
        // Stores the current time minus the given hours in milliseconds. For example, 9 hours back
        // is 32,400,000 ms before now, which passes the 8-hour install rule.
        RateMeActivity.getEditor().putLong(key, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)).commit();
    }

    private Intent prompted() {
        EventBus.getInstance().post(new RateMeTriggerEvent());
        // Returns null when no activity was started, which is how these tests read a refused
        // prompt.
        return app.getNextStartedActivity();
    }

    @Test
    public void promptsOnlyWhenAllFourRulesHold() {
        RateMeActivity.getEditor().putBoolean("enabled", true).commit();
        assertNull(prompted());                     // installed now: the 8 hours count from here
        set("installed", 9);
        // The app is enabled, was installed 9 hours ago and has never been shown, so every rule
        // holds.
        Intent intent = prompted();
        assertEquals(RateMeActivity.class.getName(), intent.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        set("shownat", 0);
        assertNull(prompted());                     // shown within the hour
        set("shownat", 2);
        // With the last showing two hours back, the time rules pass again. The next two refusals
        // therefore come only from the enabled flag and then from the opt-out.
        RateMeActivity.getEditor().putBoolean("enabled", false).commit();
        assertNull(prompted());
        RateMeActivity.getEditor().putBoolean("enabled", true).commit();
        RateMeActivity.disableShowAgain();
        assertNull(prompted());
    }

    @Test
    public void aContextEventPromptsInItsContext() {
        RateMeActivity.getEditor().putBoolean("enabled", true).commit();
        set("installed", 9);
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        EventBus.getInstance().post(new ContextEvent(activity));
        // The prompt starts from the activity carried by the event, not from the application.
        assertEquals(RateMeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theButtonsRateCloseOrOptOut() {
        RateMeActivity dialog = Robolectric.setupActivity(RateMeActivity.class);
        assertEquals(dialog.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // With no showings counted, the opt-out button is hidden. Once the stored count is 3, it
        // appears.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // Closing the prompt keeps it eligible to show later.
        dialog.findViewById(R.id.button_neutral).performClick();
        assertTrue(dialog.isFinishing());
        assertTrue(RateMeActivity.shouldShow());

        RateMeActivity.getEditor().putInt("shown", 3).commit();
        dialog = Robolectric.setupActivity(RateMeActivity.class);
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.findViewById(R.id.button_negative).performClick();
        assertFalse(RateMeActivity.shouldShow());

        // Clearing the preferences undoes the opt-out, so the rate button's own effect can be
        // seen.
        RateMeActivity.getEditor().clear().commit();
        dialog = Robolectric.setupActivity(RateMeActivity.class);
        dialog.findViewById(R.id.button_positive).performClick();
        // Rating opens the market details URI for this package and also stops further prompts.
        assertEquals("market://details?id=" + App.getContext().getPackageName(),
                shadowOf(dialog).getNextStartedActivity().getDataString());
        assertFalse(RateMeActivity.shouldShow());
    }
}
