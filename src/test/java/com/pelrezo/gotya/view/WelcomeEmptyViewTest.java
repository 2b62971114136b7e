/*
 * Checks which hint and which button the welcome empty view shows for a device. setUp sets the
 * Android ID to the id the tests pass, so updateForDevice with that id is treated as the device
 * the test runs on, and any other id stands for another device. For this device, the hint follows
 * the shadowed device policy and keyguard state. The wizard button shows while setup is
 * incomplete, and the lock button shows once a screen lock exists. A null id lets the view start
 * quick setup by itself.
 */
package com.pelrezo.gotya.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.receivers.AdminReceiver;
import com.pelrezo.gotyalite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeEmptyViewTest {
    private org.holoeverywhere.app.Activity activity;
    private WelcomeEmptyView view;

    @Before
    public void setUp() {
        Settings.Secure.putString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
        activity = Robolectric.setupActivity(org.holoeverywhere.app.Activity.class);
        view = new WelcomeEmptyView(activity);
    }

    @After
    public void tearDown() {
        // Resets ORMLite's shared open helper so that a database helper from one test is not
        // reused by the next.
        OpenHelperManager.setHelper(null);
    }

    private void enable() {
        // An active admin receiver is what the view reads as the app being enabled.
        shadowOf(App.getDevicePolicyManager()).setActiveAdmin(new ComponentName(activity, AdminReceiver.class));
    }

    private void assertHint(int hint, boolean wizard) {
        // Every check is made for this device, whose id matches the one written in setUp.
        view.updateForDevice("this-device");
        assertEquals(activity.getString(hint), ((TextView) view.findViewById(R.id.description)).getText().toString());
        assertEquals(wizard ? View.VISIBLE : View.GONE, view.findViewById(R.id.button_wizard).getVisibility());
        assertEquals(wizard ? View.GONE : View.VISIBLE, view.findViewById(R.id.button_lock).getVisibility());
    }

    @Test
    public void quickSetupStartsOnceWhenNothingIsSetUp() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Intent started = null;
        // the event lookup runs on a thread of its own
        for (int i = 0; i < 200 && started == null; i++) {
            Thread.sleep(10);
            view.updateForDevice(null);
            started = shadow.getNextStartedActivity();
        }
        assertEquals("com.pelrezo.gotyalite.ACTION_QUICK_SETUP", started.getAction());
        // A second call starts nothing, so the view launches quick setup only once. The wizard
        // button still launches it on demand.
        view.updateForDevice(null);
        assertNull(shadow.getNextStartedActivity());
        assertHint(R.string.hint_not_enabled, true);
        view.findViewById(R.id.button_wizard).performClick();
        assertEquals("com.pelrezo.gotyalite.ACTION_QUICK_SETUP", shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void thisDeviceWithoutAScreenLock() {
        enable();
        assertHint(R.string.hint_no_screen_lock, true);
    }

    @Test
    public void thisDeviceWithAPinLockOffersToLockNow() {
        enable();
        // A sufficient password without a secure keyguard gives the hint for a non-pattern lock
        // and offers the lock button.
        shadowOf(App.getDevicePolicyManager()).setActivePasswordSufficient(true);
        assertHint(R.string.hint_screen_lock_other, false);
        view.findViewById(R.id.button_lock).performClick();
        assertTrue(((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void thisDeviceWithAPatternLock() {
        enable();
        // A secure keyguard without a sufficient password gives the pattern hint.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        assertHint(R.string.hint_screen_lock_pattern, false);
    }

    @Test
    public void anotherDeviceHintsAtTheDriveAccountOrRefresh() {
        // For another device neither button shows. The hint asks for a Drive account until one is
        // stored, and then asks for a refresh.
        view.updateForDevice("other-device");
        assertEquals(View.GONE, view.findViewById(R.id.button_wizard).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button_lock).getVisibility());
        assertEquals(activity.getString(R.string.hint_no_google_drive_account), ((TextView) view.findViewById(R.id.description)).getText().toString());
        AppPreferences.setGdriveAccountName("ann@example.com");
        view.updateForDevice("other-device");
        assertEquals(activity.getString(R.string.hint_press_refresh), ((TextView) view.findViewById(R.id.description)).getText().toString());
    }
}
