/*
 * Answers read queries on the events table for five URI patterns, adding an _id filter for the
 * single-item patterns and a deleted = 0 filter for every match. Each returned cursor watches
 * Contract.Events.CONTENT_URI, which notifyChange signals when EventDaoImpl reports a change, so
 * open cursors are told to refresh. Attachment URIs are served only by openFile, which loads the
 * event through EventManager and hands back a read-only cache file. The database helper is taken
 * lazily on the first query and kept.
 */
package com.pelrezo.gotya.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelrezo.gotya.utils.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the events table read-only behind the Contract URIs. Rows flagged deleted are left out.
 * Changes are made through ORMLite, which calls notifyChange.
 */
public class EventProvider extends ContentProvider {
    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;
    private static final int TRAIL = 3;
    private static final int LOCATION_ID = 4;
    private static final int ATTACHMENT_ID = 5;

    /**
     * "#" matches a numeric path segment only, so a non-numeric id yields NO_MATCH.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(Contract.AUTHORITY, "events", EVENTS);
        matcher.addURI(Contract.AUTHORITY, "events/#", EVENT_ID);
        matcher.addURI(Contract.AUTHORITY, "trail", TRAIL);
        matcher.addURI(Contract.AUTHORITY, "locations/#", LOCATION_ID);
        matcher.addURI(Contract.AUTHORITY, "attachments/#", ATTACHMENT_ID);
    }

    /**
     * Held for the provider's lifetime, so the cursors it returns stay usable.
     */
    private DatabaseHelper helper;

    /**
     * Tells the observers of every Contract URI that the events changed.
     */
    public static void notifyChange(Context context) {
        // One URI is enough because query registers every cursor it returns, of any pattern, on
        // this same URI.
        context.getContentResolver().notifyChange(Contract.Events.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is first opened by getHelper during a query.
        return true;
    }

    /**
     * Synchronized because queries can arrive on several binder threads; this way the helper
     * reference is taken once and never released.
     */
    private synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = DatabaseHelper.getHelper();
        }
        return helper;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch (matcher.match(uri)) {
            case EVENTS:
            // TRAIL adds no filter beyond deleted = 0, so it returns the same rows as EVENTS; they
            // differ only in getType.
            case TRAIL:
                break;
            case EVENT_ID:
            case LOCATION_ID:
                // The id is appended after the caller's own arguments so the placeholders stay in
                // order, e.g. selection "type = ?" with ["X"] and events/7 become "(type = ?) AND
                // (_id = ?)" with ["X", "7"].
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {String.valueOf(ContentUris.parseId(uri))});
                break;
            default:
                // ATTACHMENT_ID also lands here: attachments can be read only through openFile.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Added after the id filter for every matched URI, so rows flagged deleted are never
        // returned, even by id.
        selection = DatabaseUtils.concatenateWhere(selection, "deleted = 0");

        // Queried without ORMLite, so projection and selection use raw column names, and "events"
        // must stay equal to Event's table name.
        Cursor cursor = getHelper().getReadableDatabase().query("events", projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Contract.Events.CONTENT_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case EVENTS:
                return "vnd.android.cursor.dir/vnd." + Contract.AUTHORITY + ".event";
            case EVENT_ID:
                return "vnd.android.cursor.item/vnd." + Contract.AUTHORITY + ".event";
            case TRAIL:
                return "vnd.android.cursor.dir/vnd." + Contract.AUTHORITY + ".location";
            case LOCATION_ID:
                return "vnd.android.cursor.item/vnd." + Contract.AUTHORITY + ".location";
            case ATTACHMENT_ID:
                // Loads the whole event, attachment bytes included, only to read its mime type;
                // null when the event is not found.
                Event event = getEvent(uri);
                return event != null ? event.getAttachmentMimeType() : null;
            default:
                return null;
        }
    }

    /**
     * The attachment is copied to a cache file named by the event id and opened read-only.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode argument is ignored; the file is always opened read-only.
        if (matcher.match(uri) != ATTACHMENT_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        Event event = getEvent(uri);
        if (event == null || event.getAttachment() == null) {
            throw new FileNotFoundException(uri.toString());
        }

        // Named by the event id, so a later open of the same attachment overwrites the file; it is
        // not deleted afterwards.
        File file = new File(getContext().getCacheDir(), "attachment-" + ContentUris.parseId(uri));
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(event.getAttachment());
        } catch (IOException e) {
            // openFile may throw only FileNotFoundException, so write failures are rewrapped as
            // one.
            throw new FileNotFoundException(e.getMessage());
        } finally {
            IoUtils.closeQuietly(out);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private Event getEvent(Uri uri) {
        return EventManager.getEventById(ContentUris.parseId(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes go only through the ORMLite DAO, whose notifyChanges calls notifyChange.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
