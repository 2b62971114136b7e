package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.stub.DriveServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Device;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.sync.SyncManager;
import com.velraria.endpoint.DeviceEndpointServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountFragmentTest {
    private static final String THIS_DEVICE = "this-device";
    private static final String OTHER_DEVICE = "other-device";

    private final Account account = new Account("me@example.com", "com.google");
    private final DeviceEndpointServer endpoint = new DeviceEndpointServer();
    private final DriveServer driveServer = new DriveServer();
    private Drive drive;

    @Before
    public void setUp() throws Exception {
        // ANDROID_ID is the device id the app reads, so THIS_DEVICE counts as the local device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, THIS_DEVICE);
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(account);
        // One token per OAuth scope string, since the endpoint request and the Drive sync ask for
        // different scopes.
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/userinfo.email", "endpoint-token");
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.file "
                + "https://www.googleapis.com/auth/drive.appdata", "drive-token");
        AppPreferences.setGdriveAccountName(account.name);
        // synced before, so the requested sync pulls changes
        AppPreferences.setLargestChangeId(1L);
        AppPreferences.setDeviceEndpointUrl(endpoint.start());
        String driveUrl = driveServer.start();
        AppPreferences.setDriveRootUrl(driveUrl);
        // The test's own Drive client, used to create and check files directly.
        drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer test")).setRootUrl(driveUrl).build();
    }

    @After
    public void tearDown() {
        endpoint.stop();
        driveServer.stop();
        // Clearing OrmLite's kept helper makes the next test open its database afresh.
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void anotherDeviceIsDeletedOnTheEndpointAndLocally() throws Exception {
        endpoint.addDevice(OTHER_DEVICE);
        addDevice(OTHER_DEVICE);
        // Only the first event has a Drive file, so the sync has something to delete; the second
        // was never uploaded.
        String driveId = drive.files().insert(new File().setTitle("event")).execute().getId();
        addEvent(OTHER_DEVICE, driveId);
        addEvent(OTHER_DEVICE, null);

        deleteAccountDevice(OTHER_DEVICE);

        assertTrue(endpoint.getDevices().isEmpty());
        assertNull(Device.findBySerial(OTHER_DEVICE));
        // the requested sync removed the flagged event from Drive, then locally
        assertThrows(GoogleJsonResponseException.class, () -> drive.files().get(driveId).execute());
        assertEquals(0, countEvents(OTHER_DEVICE));
    }

    @Test
    public void thisDeviceIsKept() throws Exception {
        endpoint.addDevice(THIS_DEVICE);
        addDevice(THIS_DEVICE);
        addEvent(THIS_DEVICE, null);

        deleteAccountDevice(THIS_DEVICE);

        assertTrue(endpoint.getDevices().contains(THIS_DEVICE));
        assertNotNull(Device.findBySerial(THIS_DEVICE));
        // The endpoint entry and the device record stay, but the device's events under the account
        // are still cleared.
        assertEquals(0, countEvents(THIS_DEVICE));
    }

    @Test
    public void endpointFailureKeepsTheLocalDevice() throws Exception {
        // The endpoint has no entry for this device, so deleting it there fails; the local record
        // must survive and the error shows as one toast.
        addDevice(OTHER_DEVICE);

        deleteAccountDevice(OTHER_DEVICE);

        assertNotNull(Device.findBySerial(OTHER_DEVICE));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Runs the fragment as startForAccount adds it, then waits for its task and the sync it asks for.
     */
    private void deleteAccountDevice(String device) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DeleteAccountFragment fragment = DeleteAccountFragment.startForAccount(activity, account, device);
        // The fragment's AsyncTask finishes through the main looper, so the loop keeps idling it
        // until the status is FINISHED, failing after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (fragment.getTaskStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("task timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // As in DriveTestCase.awaitSyncs, an empty job on SyncManager's executor is used to wait
        // for the syncs queued before it, here blocking up to 30 seconds.
        Field executor = SyncManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    private void addDevice(String serial) throws Exception {
        try {
            Device.getDao().create(new Device(serial, serial));
        } finally {
            // The helper is released after each use, so the test holds no open helper while the
            // fragment and sync run.
            DatabaseHelper.releaseHelper();
        }
    }

    private void addEvent(String device, String driveId) throws Exception {
        // The event is built from the same JSON that Event.fromBytes reads, then given the account
        // and the Drive id that the queries and the sync use.
        Event event = Event.fromBytes(("{\"device\":\"" + device + "\",\"type\":\"ALARM\",\"date_added\":"
                + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        event.setAccount(account.name);
        event.setDriveId(driveId);
        try {
            Event.getDao().create(event);
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }

    private long countEvents(String device) throws Exception {
        try {
            // Counts the device's events under the test account only.
            return Event.getDao().queryBuilder().where().eq("device", device).and().eq("account", account.name)
                    .countOf();
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }
}
