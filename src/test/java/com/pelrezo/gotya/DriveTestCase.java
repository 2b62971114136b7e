package com.pelrezo.gotya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.stub.DriveServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.sync.DriveClient;
import com.pelrezo.gotya.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * This device is "dev1", the Drive account ME has a token, and the app's Drive is the stand-in,
 * which the tests also reach as another device through remote.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriveTestCase {
    protected static final String ME = "me@example.com";
    protected static final String EVENT = "application/vnd.gotya.event";

    protected final Account account = new Account(ME, "com.google");
    protected Context context;
    protected DriveServer server = new DriveServer();
    protected DriveClient remote;
    protected SQLiteDatabase db;

    @Before
    public void setUpDrive() throws Exception {
        context = App.getContext();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        String root = server.start();
        AppPreferences.setDriveRootUrl(root);
        AppPreferences.setGdriveAccountName(ME);
        shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/drive.file"
                + " https://www.googleapis.com/auth/drive.appdata", "token");
        remote = new DriveClient(new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer other")).setRootUrl(root).build());
        // held for the whole test, so the database stays open between the app's uses
        db = DatabaseHelper.getHelper().getWritableDatabase();
    }

    @After
    public void tearDownDrive() throws Exception {
        awaitSyncs();
        server.stop();
        DatabaseHelper.releaseHelper();
        OpenHelperManager.setHelper(null);
    }

    /**
     * Inserts an event of type ALARM added now, then the given column/value pairs; returns its id.
     */
    protected long insert(String device, String driveId, String account, Object... columnValues) {
        ContentValues values = new ContentValues();
        values.put("type", "ALARM");
        values.put("date_added", System.currentTimeMillis());
        values.put("deleted", false);
        values.put("forcesync", false);
        values.put("device", device);
        values.put("drive_id", driveId);
        values.put("account", account);
        for (int i = 0; i < columnValues.length; i += 2) {
            values.putObject((String) columnValues[i], columnValues[i + 1]);
        }
        return db.insertOrThrow("events", null, values);
    }

    protected long count(String selection, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return DatabaseUtils.queryNumEntries(db, "events", selection, strings);
    }

    /**
     * An event file as Event.toBytes writes it for a photo added now, without attachment.
     */
    protected static byte[] eventFile(String device) {
        return ("{\"device\":\"" + device + "\",\"type\":\"PHOTO\",\"date_added\":" + System.currentTimeMillis() + "}").getBytes();
    }

    /**
     * Runs the main looper until done answers true; fails after 30 seconds.
     */
    protected static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the syncs SyncManager has queued so far have run.
     */
    protected static void awaitSyncs() throws Exception {
        Field field = SyncManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        Future<?> done = ((ExecutorService) field.get(null)).submit(() -> { });
        await(done::isDone);
    }
}
