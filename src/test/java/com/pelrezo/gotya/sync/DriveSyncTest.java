package com.pelrezo.gotya.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.api.services.drive.model.File;
import com.pelrezo.gotya.DriveTestCase;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.Device;
import com.pelrezo.gotya.providers.EventManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class DriveSyncTest extends DriveTestCase {

    /** Runs one sync of the account on a thread of its own, as SyncManager does. */
    private SyncResult sync(Bundle extras) throws Exception {
        SyncResult result = new SyncResult();
        // The adapter runs on its own thread because await keeps idling the main looper while it
        // waits, so work posted to the main thread can still run.
        Thread thread = new Thread(() -> new DriveSyncAdapter(context, account)
                .performSync(account, extras, Contract.AUTHORITY, null, result));
        thread.start();
        await(() -> !thread.isAlive());
        return result;
    }

    @Test
    public void requestedSyncUploadsRemovesAndPulls() throws Exception {
        String flagged = remote.createFile("appdata", "dev1.json", EVENT, eventFile("dev1")).getId();
        remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));
        remote.createFile("appdata", "dev2.dev", "application/vnd.gotya.device",
                "{\"serial\":\"dev2\",\"name\":\"Tablet\",\"updated\":1}".getBytes());
        // Setup: a forced local event with an attachment to upload, a deleted event whose Drive
        // file must be removed, and an event whose Drive id the server does not know.
        insert("dev1", null, null, "forcesync", true, "attachment", new byte[] {1, 2, 3},
                "attachment_name", "a.jpg", "mime_type", "image/jpeg");
        insert("dev1", flagged, ME, "deleted", true);
        insert("dev1", "missing-on-drive", ME);

        SyncManager.requestSync(context, true, false);
        awaitSyncs();

        // After the sync, the flagged file is gone, the attachment holds its bytes, and two event
        // files remain. The uploaded row points at its attachment, only one dev1 row is left, and
        // dev2's event and device name were pulled.
        assertNull(remote.getFile(flagged));
        List<File> attachments = remote.listFiles("title = 'a.jpg'", 10);
        assertArrayEquals(new byte[] {1, 2, 3}, remote.downloadContent(attachments.get(0)));
        assertEquals(2, remote.listFiles("mimeType = '" + EVENT + "'", 10).size());
        assertEquals(1, count("device = ? AND drive_id IS NOT NULL AND drive_attachment = ?",
                "dev1", attachments.get(0).getId()));
        assertEquals(1, count("device = ?", "dev1"));
        assertEquals(1, count("device = ? AND drive_id IS NOT NULL", "dev2"));
        assertEquals("Tablet", Device.findBySerial("dev2").getName());

        // the device folder renamed on Drive renames the device and its device file
        remote.renameFile(remote.getFile(attachments.get(0).getParents().get(0).getId()), "Renamed");
        SyncManager.requestSync(context, true, false);
        awaitSyncs();
        assertEquals("Renamed", Device.findBySerial("dev1").getName());
        assertEquals("Renamed", Device.fromJson(remote.downloadContent(
                remote.listFiles("title = 'dev1.dev'", 10).get(0))).getName());
    }

    @Test
    public void pullImportsEachFileOnceAcrossChangePages() throws Exception {
        insert("dev1", null, null, "forcesync", true);
        sync(new Bundle());
        insert("dev1", null, null, "forcesync", true);
        // One more than a page of 100 changes, so the pull crosses a page boundary.
        for (int i = 0; i < 101; i++) {
            remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));
        }

        SyncResult result = sync(new Bundle());

        assertEquals(2, count("device = ? AND drive_id IS NOT NULL", "dev1"));
        assertEquals(101, count("device = ?", "dev2"));
        // No file was imported twice across pages, and the stored change id ends one past the
        // server's largest.
        assertEquals(102, result.downloadStats.numInserts);
        assertFalse(result.databaseError);
        assertEquals(remote.getLargestChangeId() + 1, (long) AppPreferences.getLargestChangeId());
    }

    @Test
    public void aChangeOfAFileAlreadyHeldLetsThePullGoOn() throws Exception {
        File held = remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));
        sync(new Bundle());
        // Updating the held file yields a change for a file already stored; the pull must pass
        // over it and still import the new file.
        remote.updateContent(held, eventFile("dev2"));
        remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));

        sync(new Bundle());

        assertEquals(2, count("device = ?", "dev2"));
    }

    @Test
    public void anInterruptedPullResumesAfterTheLastFinishedPage() throws Exception {
        sync(new Bundle());
        for (int i = 0; i < 150; i++) {
            remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));
        }
        // the first page and its 100 downloads are served, the second page fails
        server.failRequestAfter(101, 503);
        sync(new Bundle());

        // The second run, without a failure, must import only the remaining 50, which leaves 150
        // rows.
        sync(new Bundle());

        assertEquals(150, count("device = ?", "dev2"));
    }

    @Test
    public void aDeviceLearnedFromAnEventTakesTheNameOfItsOlderDeviceFile() throws Exception {
        sync(new Bundle());
        // The event file comes first, so the device is learned from it; the device file, with the
        // older updated value 1, must still supply the name.
        remote.createFile("appdata", "dev3.json", EVENT, eventFile("dev3"));
        remote.createFile("appdata", "dev3.dev", "application/vnd.gotya.device",
                "{\"serial\":\"dev3\",\"name\":\"Phone\",\"updated\":1}".getBytes());

        sync(new Bundle());

        assertEquals("Phone", Device.findBySerial("dev3").getName());
    }

    @Test
    public void choosingAnotherAccountRunsAFullSync() throws Exception {
        // A pull from change 1000 would not reach dev8's file, so the file is only imported if
        // setting the account back to ME makes the next sync start over.
        AppPreferences.setGdriveAccountName("old@example.com");
        AppPreferences.setLargestChangeId(1000L);
        remote.createFile("appdata", "dev8.json", EVENT, eventFile("dev8"));
        AppPreferences.setGdriveAccountName(ME);

        sync(new Bundle());

        assertEquals(1, count("device = ?", "dev8"));
    }

    @Test
    public void serialsAndAccountNamesWithQuotesAreFound() throws Exception {
        // Apostrophes in the serial and the account name check that lookups do not break on quote
        // characters.
        insert("dev'3", null, "a'b@example.com");
        assertTrue(EventManager.hasEvents("dev'3", new Account("a'b@example.com", "com.google")));
        Device.getDao().create(new Device("dev'3", "Quoted"));
        assertEquals("Quoted", Device.findBySerial("dev'3").getName());
    }

    @Test
    public void purgeKeepsTheNewest1000OnceADay() throws Exception {
        // date_added values 0 to 1001 give 1002 events, and the purge keeps the newest 1000, so
        // dates 0 and 1 go. One more event and sync leave 1001 rows, since the purge runs at most
        // once a day.
        for (int i = 0; i < 1002; i++) {
            insert("dev2", null, null, "date_added", i);
        }
        sync(new Bundle());
        assertEquals(1000, count("_id > ?", 0));
        assertEquals(0, count("date_added < ?", 2));

        insert("dev2", null, null);
        sync(new Bundle());
        assertEquals(1001, count("_id > ?", 0));
    }

    @Test
    public void runsInTheRetryWindowThatDownloadNothingAskForADelay() throws Exception {
        // Inside the retry window, a run that downloads nothing asks for delay 20, while one that
        // downloads the new file asks for none. A window that ended at time 1 asks for no delay.
        Bundle retry = DriveSyncAdapter.withRetryUntil(new Bundle(), System.currentTimeMillis() + 60000, 20);
        assertEquals(20, sync(retry).delayUntil);
        remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2"));
        assertEquals(0, sync(retry).delayUntil);
        assertEquals(0, sync(DriveSyncAdapter.withRetryUntil(new Bundle(), 1, 20)).delayUntil);
    }

    @Test
    public void httpErrorsBelow500AreLoggedAndFrom500Counted() throws Exception {
        // Deleting an unknown Drive id gets an error below 500. It is logged as a LOG_ERROR event,
        // the row stays flagged and no IO exception is counted; a 500 answer counts one.
        long id = insert("dev1", "missing-on-drive", ME, "deleted", true);
        assertEquals(0, sync(new Bundle()).numIoExceptions);
        assertEquals(1, count("_id = ? AND deleted = 1", id));
        assertEquals(1, count("type = ?", "LOG_ERROR"));

        server.failNextRequest(500);
        assertEquals(1, sync(new Bundle()).numIoExceptions);
    }

    @Test
    public void authErrorPostsThePermissionNotification() throws Exception {
        // With the token invalidated, authorization fails, so the sync counts one IO exception and
        // posts notification 0.
        AccountManager.get(context).invalidateAuthToken("com.google", "token");
        assertEquals(1, sync(new Bundle()).numIoExceptions);
        assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0));
    }

    @Test
    public void databaseErrorsAreFlaggedAndOtherErrorsReported() throws Exception {
        // an event without a type cannot be written to Drive
        insert("dev1", null, null, "forcesync", true, "type", null);
        // A failure while writing to Drive counts as an IO exception and goes to the error
        // reporter, not as a database error.
        SyncResult result = sync(new Bundle());
        assertEquals(1, result.numIoExceptions);
        assertFalse(result.databaseError);
        assertFalse(ShadowLog.getLogsForTag("ErrorReporter").isEmpty());

        db.delete("events", "type IS NULL", null);
        // The untyped row goes first, so only the missing devices table can make the next sync set
        // databaseError.
        db.execSQL("DROP TABLE devices");
        assertTrue(sync(new Bundle()).databaseError);
    }
}
