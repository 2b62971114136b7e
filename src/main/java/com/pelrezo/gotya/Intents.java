package com.pelrezo.gotya;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.pelrezo.gotya.bus.DownloadProgressEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.CursorEventData;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.sync.DriveClient;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Intents and request codes the app's components share.
 */
public class Intents {

    private static final AtomicInteger requestCodes = new AtomicInteger(1000);

    /**
     * A request code no other caller in this process has been given.
     */
    public static int newRequestCode() {
        return requestCodes.incrementAndGet();
    }

    /**
     * Downloads the event's attachment from the Drive of the event's account on a thread of its
     * own and stores it in the event. Progress goes to the bus as DownloadProgressEvents: unknown
     * (-1) when started, 100 when stored, or the error that ended the download.
     */
    public static void downloadAttachment(Context context, final int eventId) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus bus = EventBus.getInstance();
                bus.post(new DownloadProgressEvent(eventId, -1));
                try {
                    String accountName;
                    String driveFileId;
                    Cursor cursor = appContext.getContentResolver().query(
                            ContentUris.withAppendedId(Contract.Events.CONTENT_URI, eventId),
                            new String[] {"account", "drive_attachment"}, null, null, null);
                    try {
                        if (cursor == null || !cursor.moveToFirst()) {
                            throw new FileNotFoundException("No event " + eventId);
                        }
                        CursorEventData details = new CursorEventData(cursor);
                        accountName = details.getAccount();
                        driveFileId = details.getDriveAttachmentId();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(appContext,
                            Arrays.asList("https://www.googleapis.com/auth/drive.file",
                                    "https://www.googleapis.com/auth/drive.appdata"));
                    credential.setSelectedAccountName(accountName);
                    Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                            new GsonFactory(), credential).setRootUrl(AppPreferences.getDriveRootUrl()).build();
                    DriveClient driveClient = new DriveClient(drive);

                    File file = driveClient.getFile(driveFileId);
                    if (file == null) {
                        throw new FileNotFoundException("The attachment is not on Drive: " + driveFileId);
                    }
                    byte[] content = driveClient.downloadContent(file);

                    try {
                        UpdateBuilder<Event, Integer> update = Event.getDao().updateBuilder();
                        update.updateColumnValue("attachment", content);
                        update.where().idEq(eventId);
                        update.update();
                    } finally {
                        DatabaseHelper.releaseHelper();
                    }
                    bus.post(new DownloadProgressEvent(eventId, 100));
                } catch (Exception e) {
                    bus.post(new DownloadProgressEvent(eventId, e));
                }
            }
        }, "attachment-download").start();
    }
}
