/*
 * Walks the quick-setup wizard through four steps: enabling device admin, choosing a screen lock,
 * picking the account and locking the screen. The test first checks that the quick-setup action
 * resolves to the wizard. For each step it clicks the single button and checks the intent that was
 * started. It then fakes the outcome in the shadowed system service and cycles pause and resume so
 * the wizard reads the device state again and shows the next step.
 */
package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.receivers.AdminReceiver;
import com.pelrezo.gotyalite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    @Test
    public void eachStepDoneMovesOnAndTheLastFinishes() {
        Intent quickSetup = new Intent("com.pelrezo.gotyalite.ACTION_QUICK_SETUP");
        assertEquals(WizardActivity.class.getName(),
                App.getContext().getPackageManager().resolveActivity(quickSetup, 0).activityInfo.name);
        ActivityController<WizardActivity> controller = Robolectric.buildActivity(WizardActivity.class, quickSetup).setup();
        WizardActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        assertStep(activity, R.string.step_enable_admin);
        activity.findViewById(R.id.button).performClick();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadow.getNextStartedActivity().getAction());
        shadowOf(App.getDevicePolicyManager()).setActiveAdmin(new ComponentName(activity, AdminReceiver.class));
        // Pause and resume stand for returning from the system screen, and the next step appears
        // only after the resume.
        controller.pause().resume();

        assertStep(activity, R.string.step_choose_lock);
        activity.findViewById(R.id.button).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadow.getNextStartedActivity().getAction());
        shadowOf(App.getDevicePolicyManager()).setActivePasswordSufficient(true);
        controller.pause().resume();

        assertStep(activity, R.string.step_configure_email);
        activity.findViewById(R.id.button).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // The result is delivered while the activity is paused and the resume comes after it, the
        // same order as coming back from the picker.
        controller.pause();
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));
        controller.resume();
        // The chosen account ends up in the app preferences.
        assertEquals("ann@example.com", AppPreferences.getGdriveAccountName());

        assertStep(activity, R.string.step_lock_now);
        activity.findViewById(R.id.button).performClick();
        assertTrue(((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.isFinishing());
    }

    private static void assertStep(Activity activity, int hint) {
        // Runs the work posted to the main looper so that the description shows the latest step
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(hint), ((TextView) activity.findViewById(R.id.description)).getText().toString());
    }
}
