/*
 * Drives MainActivity through menu clicks, new intents, back presses and pause/resume cycles,
 * running the main looper between steps so fragment transactions and posted work take effect. It
 * extends DriveTestCase, which supplies remote, ME, EVENT, eventFile, insert, count and
 * awaitSyncs. Before each test, logIn marks the user logged in, clears the rate-me preferences and
 * puts a dev2 event file into the remote appdata folder, so the sync run at start has something to
 * import. Tests that show a screen call start, which builds and sets up the activity. closeScreen
 * resets the purchase flag and, when a screen exists, takes it through pause, stop and destroy.
 */
package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.stub.BillingService;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.DriveTestCase;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.preferences.PreferenceScreenFragment;
import com.pelrezo.gotya.preferences.SettingsFragment;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.receivers.AdminReceiver;
import com.pelrezo.gotya.sync.SyncManager;
import com.pelrezo.gotya.view.LookAtMeImageButton;
import com.pelrezo.gotya.view.ThreePaneLayout;
import com.pelrezo.gotya.view.WelcomeEmptyView;
import com.pelrezo.gotyalite.R;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends DriveTestCase {
    /**
     * Set only by start. A test that never calls it leaves the field null, which closeScreen
     * checks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FragmentManager fragments;
    /**
     * Device ids from DeviceSelectedEvent posts, in posting order, collected only while the test
     * is registered on the EventBus.
     */
    private final List<String> selected = new ArrayList<String>();

    @Subscribe
    public void onSelected(DeviceSelectedEvent event) {
        selected.add(event.getDeviceId());
    }

    @Before
    public void logIn() throws Exception {
        AppPreferences.setLoggedIn(true);
        // Cleared so an install time stored by another test cannot bring up the rate-me prompt.
        RateMeActivity.getEditor().clear().commit();
        // another device's event on Drive, so the sync at start downloads something and is not
        // repeated after the test
        remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));
    }

    @After
    public void closeScreen() {
        // menuItems marks the full version as purchased, and resetting the flag here keeps that
        // from reaching later tests.
        BillingService.setPurchased(BillingActivity.PRODUCT_FULL_VERSION, false);
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void start() {
        // setup() takes the activity through create, start, resume and making the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragments = activity.getSupportFragmentManager();
    }

    private static void idle() {
        // Runs only tasks already due and does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean menuShowing() {
        return activity.getSlidingMenu().isMenuShowing();
    }

    private void select(int item) {
        // Delivers the item to the activity as if picked from the options menu. The idle then lets
        // any resulting fragment transaction commit.
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    @Test
    public void startShowsTwoTitledPagesAndSyncs() throws Exception {
        start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The main pager holds exactly two pages, titled Devices and Event log.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Devices", pager.getAdapter().getPageTitle(0));
        assertEquals("Event log", pager.getAdapter().getPageTitle(1));
        assertEquals(ME, activity.getActionBar().getSubtitle());

        // the requested sync imports the other device's event, which the toast manager announces
        awaitSyncs();
        idle();
        // The startup sync imported the dev2 event file created in logIn, so exactly one dev2 row
        // exists.
        assertEquals(1, count("device = ?", "dev2"));
        TextView toast = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals("New event: Photo", toast.getText().toString());
    }

    @Test
    public void galleryShowsTheDevicesAndPostsTheOneShown() throws Exception {
        // A device file gives dev2 the name Tablet. A dev3 event file added later and a second
        // requested sync bring in a third device.
        remote.createFile("appdata", "dev2.dev", "application/vnd.gotya.device",
                "{\"serial\":\"dev2\",\"name\":\"Tablet\",\"updated\":1}".getBytes());
        start();
        awaitSyncs();
        idle();
        // a device that a later sync brings in shows as its event arrives
        remote.createFile("appdata", "dev3.json", EVENT, eventFile("dev3"));
        SyncManager.requestSync(activity, true, false);
        awaitSyncs();
        idle();
        EventBus.getInstance().register(this);
        ViewPager gallery = (ViewPager) ((MainActivity.MainPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager))
                .getAdapter()).getCurrentFragment().getView();
        // Three pages: the first is a WelcomeEmptyView, the second is labelled Tablet, and the
        // third was added by the later sync.
        assertEquals(3, gallery.getAdapter().getCount());
        assertTrue(gallery.getChildAt(0) instanceof WelcomeEmptyView);
        assertEquals("Tablet", ((TextView) gallery.getChildAt(1)).getText().toString());

        gallery.setCurrentItem(2);
        // After registration, moving to page 2 yields posts for dev1 and then dev3.
        assertEquals("[dev1, dev3]", selected.toString());
        EventBus.getInstance().unregister(this);
    }

    @Test
    public void menuItems() {
        start();
        // Home opens the sliding menu with SettingsFragment under the tag preferences. Picking
        // menu_settings then closes it.
        select(android.R.id.home);
        assertTrue(menuShowing());
        assertTrue(fragments.findFragmentByTag("preferences") instanceof SettingsFragment);
        select(R.id.menu_settings);
        assertFalse(menuShowing());

        select(R.id.menu_wizard);
        assertEquals("com.pelrezo.gotyalite.ACTION_QUICK_SETUP", nextStarted().getAction());
        select(R.id.menu_buy);
        assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());
        select(R.id.menu_support);
        assertEquals("http://www.pelrezo.com/support", nextStarted().getDataString());

        select(R.id.menu_share);
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.pelrezo.gotyalite"),
                nextStarted().getParcelableExtra("com.google.android.apps.plus.CONTENT_URL"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The remote-control action view works as a toggle. The first click adds the fragment
        // tagged map and the second removes it.
        menu.findItem(R.id.menu_remote_control).getActionView().performClick();
        idle();
        assertTrue(fragments.findFragmentByTag("map") instanceof MapFragment);
        menu.findItem(R.id.menu_remote_control).getActionView().performClick();
        idle();
        assertNull(fragments.findFragmentByTag("map"));

        BillingService.setPurchased(BillingActivity.PRODUCT_FULL_VERSION, true);
        // With the full version purchased, preparing the menu again removes menu_buy.
        activity.onPrepareOptionsMenu(menu);
        assertNull(menu.findItem(R.id.menu_buy));

        // Disconnecting logs out, finishes the activity and starts MainActivity anew.
        select(R.id.menu_disconnect);
        assertTrue(activity.isFinishing());
        assertFalse(AppPreferences.isLoggedIn());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void settingsPanelChangesTheDriveAccount() {
        start();
        select(android.R.id.home);
        // The account row starts a picker for a result. Returning RESULT_OK with an account name
        // updates both the stored preference and the label.
        activity.findViewById(R.id.container_account).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertEquals("ann@example.com", AppPreferences.getGdriveAccountName());
        assertEquals("ann@example.com", ((TextView) activity.findViewById(R.id.pref_account)).getText().toString());
    }

    @Test
    public void intentsOpenEventsAndSettings() {
        long id = insert("dev1", null, null);
        start();
        // A VIEW intent for an event URI puts EventDetailFragment in container_event and hides the
        // left pane.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contract.Events.CONTENT_URI, id)));
        idle();
        assertTrue(fragments.findFragmentById(R.id.container_event) instanceof EventDetailFragment);
        assertFalse(((ThreePaneLayout) activity.findViewById(R.id.content)).isLeftPaneShown());

        // An unknown action changes nothing, so the back stack stays empty.
        controller.newIntent(new Intent("unknown"));
        idle();
        assertEquals(0, fragments.getBackStackEntryCount());
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_PREFERENCE));
        idle();
        assertTrue(menuShowing());
        select(android.R.id.home);

        // The Drive settings action opens the menu and pushes a PreferenceScreenFragment onto the
        // back stack as its only entry.
        controller.newIntent(new Intent(PreferenceScreenFragment.ACTION_DRIVE_SETTINGS));
        idle();
        assertTrue(menuShowing());
        assertTrue(fragments.findFragmentById(R.id.container_preference) instanceof PreferenceScreenFragment);
        assertEquals(1, fragments.getBackStackEntryCount());

        // MAIN with the restart extra finishes this instance and starts a new MainActivity.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("restart", true));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backClosesPanelsBeforeLeaving() {
        long id = insert("dev1", null, null);
        start();
        controller.newIntent(new Intent(PreferenceScreenFragment.ACTION_DRIVE_SETTINGS));
        idle();
        // Back undoes one layer at a time: the Drive settings screen gives way to
        // SettingsFragment, then the menu closes, then the event detail gives the left pane back,
        // then the map fragment goes, then the pager returns from page 1 to page 0, and only the
        // final back finishes the activity.
        activity.onBackPressed();
        assertEquals(0, fragments.getBackStackEntryCount());
        assertTrue(fragments.findFragmentById(R.id.container_preference) instanceof SettingsFragment);
        assertTrue(menuShowing());
        activity.onBackPressed();
        assertFalse(menuShowing());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contract.Events.CONTENT_URI, id)));
        idle();
        activity.onBackPressed();
        assertTrue(((ThreePaneLayout) activity.findViewById(R.id.content)).isLeftPaneShown());

        shadowOf(activity).getOptionsMenu().findItem(R.id.menu_remote_control).getActionView().performClick();
        idle();
        activity.onBackPressed();
        idle();
        assertNull(fragments.findFragmentByTag("map"));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unlicensedShowsTheStatusOnceWithTheBuyButton() {
        start();
        idle();
        // The screen resumes twice, yet the status pane holds one child, so the license status is
        // added only once.
        controller.pause().resume();
        idle();
        ViewGroup status = (ViewGroup) activity.findViewById(R.id.container_status);
        assertEquals(1, status.getChildCount());
        assertTrue(fragments.findFragmentByTag("license") instanceof UnlicensedFragment);

        status.findViewById(R.id.button_buy).performClick();
        assertEquals(BillingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a fragment handed to the host shows in the status pane too
        UnlicensedFragment shown = new UnlicensedFragment();
        // showFragment puts the given fragment in the same status pane, bringing the child count
        // to 2.
        activity.showFragment(shown);
        idle();
        assertTrue(shown.isAdded());
        assertEquals(2, status.getChildCount());
    }

    @Test
    public void loginGateSignsInThroughOAuth() {
        // Logged out and with no account name, starting the screen launches LoginActivity.Screen.
        AppPreferences.clearLoggedIn();
        AppPreferences.setGdriveAccountName(null);
        start();
        Intent login = nextStarted();
        // An intent with no component is the quick-setup action started from the welcome hints, so
        // the next started intent is taken instead.
        if (login.getComponent() == null) {
            // the welcome hints of this device may have started quick setup after it
            login = nextStarted();
        }
        assertEquals(LoginActivity.Screen.class.getName(), login.getComponent().getClassName());
        // a main screen the user comes back to without logging in closes
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        start();
        // Skips every started intent without a component until the login screen's explicit intent
        // is found.
        while ((login = nextStarted()).getComponent() == null) {
            // quick setup from the welcome hints
        }
        LoginActivity.Screen screen = Robolectric.buildActivity(LoginActivity.Screen.class, login).setup().get();
        // Sign-in starts OAuth2RequestActivity for a result. A RESULT_OK carrying authAccount logs
        // the user in, stores the account and finishes the login screen.
        screen.findViewById(R.id.button_sign_in).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        assertEquals(OAuth2RequestActivity.class.getName(), signIn.getComponent().getClassName());
        shadow.receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("authAccount", ME));
        assertTrue(screen.isFinishing());
        assertTrue(AppPreferences.isLoggedIn());
        assertEquals(ME, AppPreferences.getGdriveAccountName());

        // the main screen below relaunches, so it starts again for the account
        controller.newIntent(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anOpenedEventLetsTheRateMePromptShowOnResume() {
        long id = insert("dev1", null, null);
        // Install time is set 9 hours back, that is 9 × 3600000 = 32400000 ms before now.
        RateMeActivity.getEditor().putLong("installed", System.currentTimeMillis() - 9 * 3600000L).commit();
        start();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contract.Events.CONTENT_URI, id)));
        idle();
        // Drains every activity started so far, so the next started intent can only come from the
        // resume below.
        while (nextStarted() != null) {
            // what the start opened
        }
        controller.pause().resume();
        // After an event has been opened, the pause and resume bring up RateMeActivity.
        assertEquals(RateMeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theRemoteControlHintShowsOnResumeWhenEnabled() {
        start();
        // Making AdminReceiver an active device admin enables remote control. After the next
        // resume, the action button reports its hint as showing.
        shadowOf(App.getDevicePolicyManager()).setActiveAdmin(new ComponentName(activity, AdminReceiver.class));
        controller.pause().resume();
        idle();
        assertTrue(((LookAtMeImageButton) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_remote_control)
                .getActionView()).isShowing());
    }
}
