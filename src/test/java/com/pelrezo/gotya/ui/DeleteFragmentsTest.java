package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.pelrezo.gotya.DriveTestCase;
import com.pelrezo.gotya.providers.Contract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class DeleteFragmentsTest extends DriveTestCase {

    /**
     * Waits until the fragment has removed itself and the sync it requested has run.
     */
    private void finish(FragmentActivity activity, BackgroundTaskFragment fragment) throws Exception {
        await(() -> fragment.getTaskStatus() == AsyncTask.Status.FINISHED
                && activity.getSupportFragmentManager().getFragments().isEmpty());
        awaitSyncs();
    }

    @Test
    public void deletesEventsById() throws Exception {
        String driveId = remote.createFile("appdata", "dev1.json", EVENT, eventFile("dev1")).getId();
        long synced = insert("dev1", driveId, ME);
        long local = insert("dev1", null, null);
        long kept = insert("dev1", null, null);

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        finish(activity, DeleteEventsFragment.startForIds(activity, new Long[] {synced, local}));

        // flagged, then removed from Drive and the database by the sync
        assertNull(remote.getFile(driveId));
        assertEquals(0, count("_id IN (?, ?)", synced, local));
        assertEquals(1, count("_id = ?", kept));
        assertTrue(ShadowLog.getLogsForTag("DeleteEventsFragment").stream()
                .anyMatch(log -> log.msg.equals("finished: 2/2")));
    }

    @Test
    public void deletesEventsOfOneTypeAccountAndDevice() throws Exception {
        String driveId = remote.createFile("appdata", "dev2.json", EVENT, eventFile("dev2")).getId();
        insert("dev2", driveId, ME, "type", "PHOTO");
        insert("dev2", null, null, "type", "PHOTO");
        long otherType = insert("dev2", null, null);
        long otherDevice = insert("dev3", null, null, "type", "PHOTO");

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        finish(activity, DeleteEventTypeFragment.startForType(activity, account,
                Contract.EventType.PHOTO, "dev2"));

        assertNull(remote.getFile(driveId));
        assertEquals(2, count("_id IN (?, ?)", otherType, otherDevice));
        assertEquals(2, count("_id > ?", 0));
    }
}
