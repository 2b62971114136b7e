/*
 * Tests MapFragment hosted in Host, which adds the fragment under the tag map on first creation.
 * setUp gives this device a fixed ANDROID_ID, registers an account with a cached endpoint token,
 * starts a local DeviceEndpointServer that knows DEVICE, and builds Host. Tests store LOCATION
 * events through the Event DAO and post a DeviceSelectedEvent through select. They then read the
 * marker, accuracy circle and camera, the crouton texts and the per-device connection status. The
 * marker and circle come from private fields through reflection, and the status comes from the
 * fragment's saved instance state. Timing rests on advancing the main looper clock, since age
 * thresholds and timeouts are checked in looper time.
 */
package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.providers.EventDaoImpl;
import com.pelrezo.gotya.view.MapView;
import com.pelrezo.gotyalite.R;
import com.velraria.endpoint.DeviceEndpointServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private static final String DEVICE = "other-device";
    /**
     * 3600000 ms, used to age fixes relative to the current time.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    /**
     * Started in setUp, where its URL becomes the device endpoint. It records the pushes it
     * receives. Some tests stop it early so that sends fail.
     */
    private final DeviceEndpointServer endpoint = new DeviceEndpointServer();
    private ActivityController<Host> controller;
    private MapFragment fragment;

    public static class Host extends org.holoeverywhere.app.Activity implements ItemOpenListener {
        long opened = -1;

        @Override
        protected void onCreate(Bundle savedState) {
            super.onCreate(savedState);
            // On recreation the fragment manager restores the existing fragment, so adding one
            // again would leave two fragments under the tag map.
            if (savedState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment(), "map").commit();
            }
        }

        @Override
        public void openItem(long id) {
            opened = id;
        }
    }

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "this-device");
        Account account = new Account("me@example.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/userinfo.email", "endpoint-token");
        AppPreferences.setGdriveAccountName(account.name);
        AppPreferences.setDeviceEndpointUrl(endpoint.start());
        endpoint.addDevice(DEVICE);
        controller = Robolectric.buildActivity(Host.class).setup();
        // commit() runs asynchronously, so the looper must run before findFragmentByTag can see
        // the fragment.
        ShadowLooper.idleMainLooper();
        fragment = (MapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("map");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        endpoint.stop();
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void newestFixIsShownAndMoved() throws Exception {
        insert(48.85, 2.29, 30, System.currentTimeMillis());
        select();
        assertAt(marker().getPosition().latitude, marker().getPosition().longitude, 48.85, 2.29);
        assertEquals(30, circle().getRadius(), 0);
        assertAt(map().getCameraPosition().target.latitude, map().getCameraPosition().target.longitude, 48.85, 2.29);
        float zoom = map().getCameraPosition().zoom;
        assertTrue(zoom > 12);

        // A newer fix with accuracy 3000 replaces the first. The wait holds until the circle has
        // grown to 3000, and further looper time lets marker and camera reach the new point. The
        // wider circle gives a lower zoom.
        insert(48.86, 2.35, 3000, System.currentTimeMillis());
        idleUntil(() -> circle().getRadius() == 3000);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertAt(marker().getPosition().latitude, marker().getPosition().longitude, 48.86, 2.35);
        assertAt(circle().getCenter().latitude, circle().getCenter().longitude, 48.86, 2.35);
        assertTrue(map().getCameraPosition().zoom < zoom);

        // no fix left
        Event.getDao().deleteBuilder().delete();
        DatabaseHelper.releaseHelper();
        idleUntil(() -> marker() == null);
        assertEquals("---", text(R.id.date));
        assertEquals(2, map().getCameraPosition().zoom, 0);
    }

    @Test
    public void recentFixIsConnectedWhileTheLocateButtonPushes() throws Exception {
        // A fix half an hour old counts as recent. After 30 s the status is CONNECTED, with no
        // crouton and no push sent.
        insert(48.85, 2.29, 30, System.currentTimeMillis() - HOUR / 2);
        select();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(status().equals(MapFragment.Connection.Status.CONNECTED));
        assertEquals("", crouton());
        assertTrue(endpoint.getPushes().isEmpty());

        // The locate button still sends a push, with DEVICE as its collapse key, and confirms it
        // with a toast.
        fragment.getView().findViewById(R.id.button_locate).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(DEVICE, endpoint.getPushes().get(0).get("collapseKey"));
        assertEquals("Locate request sent", texts(ShadowToast.getLatestToast().getView()));
    }

    @Test
    public void oldFixSendsLocateThenTimesOut() throws Exception {
        // A fix two hours old counts as stale. Selecting the device shows the connecting message
        // and sends one push whose data has background set to true.
        insert(48.85, 2.29, 30, System.currentTimeMillis() - 2 * HOUR);
        select();
        assertEquals("Connecting to the device…", crouton());
        idleUntil(() -> endpoint.getPushes().size() == 1);
        assertEquals(true, endpoint.getPushes().get(0).getData().get("background"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(status().equals(MapFragment.Connection.Status.CONNECTING));

        // After 1 s the status is still CONNECTING. After 20 s more it becomes TIMED_OUT and its
        // message shows.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(status().equals(MapFragment.Connection.Status.TIMED_OUT));
        assertEquals("The device did not answer", crouton());

        // the status survives recreation, so nothing is sent again
        controller.recreate();
        fragment = (MapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("map");
        select();
        assertTrue(status().equals(MapFragment.Connection.Status.TIMED_OUT));
        assertEquals(1, endpoint.getPushes().size());
    }

    @Test
    public void failedSendShowsNetworkUnavailable() throws Exception {
        // With the server stopped before selection, the send fails. No rows exist, so the date
        // shows ---.
        endpoint.stop();
        select();
        assertEquals("---", text(R.id.date));
        idleUntil(() -> status().equals(MapFragment.Connection.Status.ERROR));
        // the failure replaces the connecting message
        idleUntil(() -> crouton().equals("No network connection"));
    }

    @Test
    public void switchingDeviceDropsThePreviousDevicesMessage() throws Exception {
        // lost-device first reaches ERROR with a message of its own. Selecting DEVICE, which has a
        // recent fix, must leave the crouton container empty.
        endpoint.stop();
        EventBus.getInstance().post(new DeviceSelectedEvent("lost-device"));
        idleUntil(() -> status("lost-device") != null && status("lost-device").equals(MapFragment.Connection.Status.ERROR));
        // a device with a recent fix shows no message of its own
        insert(48.85, 2.29, 30, System.currentTimeMillis());
        select();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("", crouton());
    }

    @Test
    public void markerTapTogglesInfoWindowWhichOpensTheRow() throws Exception {
        long id = insert(48.85, 2.29, 30, System.currentTimeMillis());
        select();
        // handleBack returns true only while it has something to close. Here that is an open info
        // window, which it hides.
        assertFalse(fragment.handleBack());

        tapAbovePin(0);
        assertTrue(marker().isInfoWindowShown());
        assertTrue(fragment.handleBack());
        assertFalse(marker().isInfoWindowShown());
        assertFalse(fragment.handleBack());

        tapAbovePin(0);
        // the stand-in's pin is 40 px tall; its info window sits on top
        tapAbovePin(45);
        assertEquals(id, controller.get().opened);
    }

    private long insert(double latitude, double longitude, int accuracy, long time) throws Exception {
        // The row is built as JSON and parsed by Event.fromBytes from UTF-8 bytes, then stored
        // through the DAO. The returned value is the generated id.
        String row = new JSONObject().put("device", DEVICE).put("type", "LOCATION").put("date_added", time)
                .put("gps_time", time).put("latitude", latitude).put("longitude", longitude)
                .put("accuracy", accuracy).toString();
        Event event = Event.fromBytes(row.getBytes("UTF-8"));
        EventDaoImpl dao = Event.getDao();
        dao.create(event);
        DatabaseHelper.releaseHelper();
        return dao.extractId(event);
    }

    private void select() throws Exception {
        EventBus.getInstance().post(new DeviceSelectedEvent(DEVICE));
        // "---" also counts as non-empty, so this wait ends even when the device has no fix.
        idleUntil(() -> !"".equals(text(R.id.date)));
    }

    private void tapAbovePin(int dy) throws Exception {
        // Projects the marker position to a screen point and sends a down and an up event 5 + dy
        // px above it, at dy 0 or 45 in the tests.
        Point pin = map().getProjection().toScreenLocation(marker().getPosition());
        View mapView = fragment.getView().findViewById(R.id.mapview);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pin.x, pin.y - dy - 5, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pin.x, pin.y - dy - 5, 0));
    }

    private MapFragment.Connection status() {
        return status(DEVICE);
    }

    private MapFragment.Connection status(String device) {
        Bundle state = new Bundle();
        // Saving state exposes the ConnectionTracker bundle, which maps each device id to its
        // Connection. The result is null for a device with no tracked status, which the switching
        // test checks for.
        fragment.onSaveInstanceState(state);
        return state.getBundle("com.pelrezo.gotya.ui.MapFragment.ConnectionTracker").getParcelable(device);
    }

    private GoogleMap map() {
        return ((MapView) fragment.getView().findViewById(R.id.mapview)).getMap();
    }

    private Marker marker() throws Exception {
        // Reads the private deviceLoader field and then its marker field. getDeclaredField sees
        // only fields declared on the runtime class itself, not on its superclasses.
        return (Marker) field(field(fragment, "deviceLoader"), "marker");
    }

    private Circle circle() throws Exception {
        return (Circle) field(field(fragment, "deviceLoader"), "circle");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * The texts shown in the crouton container.
     */
    private String crouton() {
        // Advances the looper by 1 s first, so pending crouton changes are shown before the texts
        // are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return texts(fragment.getView().findViewById(R.id.container_croutons));
    }

    /**
     * Concatenates, depth first, the text of every TextView under view. A view that is neither a
     * TextView nor a group gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    private static void assertAt(double latitude, double longitude, double expectedLatitude, double expectedLongitude) {
        // A tolerance of 1e-6 degrees allows for rounding in the map's coordinate handling.
        assertEquals(expectedLatitude, latitude, 1e-6);
        assertEquals(expectedLongitude, longitude, 1e-6);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 500 rounds, each advancing looper time by 100 ms and sleeping 10 ms of real
        // time, for up to 50 s of looper time. Exceptions thrown by the condition propagate and
        // fail the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
