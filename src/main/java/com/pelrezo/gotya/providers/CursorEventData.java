/*
 * Exposes the row a cursor is on as EventDetails without copying anything, so each getter reads
 * whatever row the cursor is at when it is called. Every getter looks up its column by name on
 * each call. Each getter goes through isNull before reading, which is how absent and NULL columns
 * share one fallback path.
 */
package com.pelrezo.gotya.providers;

import android.database.Cursor;

import java.util.Date;

/**
 * EventDetails of the current row of an events cursor. Reads only the columns the cursor has;
 * a missing column reads as null, 0 or false.
 */
public class CursorEventData implements EventDetails {
    /**
     * Not owned here: this class never moves or closes the cursor, so the caller positions it
     * before reading and closes it afterwards.
     */
    private final Cursor cursor;

    public CursorEventData(Cursor cursor) {
        this.cursor = cursor;
    }

    private int column(String name) {
        return cursor.getColumnIndex(name);
    }

    private boolean isNull(String name) {
        int index = column(name);
        // getColumnIndex gives -1 for an absent column, and the short-circuit keeps that index
        // from reaching cursor.isNull.
        return index < 0 || cursor.isNull(index);
    }

    private String getString(String name) {
        // The column is looked up a second time after isNull; both lookups return the same index
        // for the same cursor.
        return isNull(name) ? null : cursor.getString(column(name));
    }

    private byte[] getBlob(String name) {
        return isNull(name) ? null : cursor.getBlob(column(name));
    }

    private Date getDate(String name) {
        // The column holds epoch milliseconds, the DATE_LONG form Event declares for its date
        // columns.
        return isNull(name) ? null : new Date(cursor.getLong(column(name)));
    }

    @Override
    public int getId() {
        return isNull("_id") ? 0 : cursor.getInt(column("_id"));
    }

    @Override
    public Contract.EventType getType() {
        String type = getString("type");
        // Only a null column maps to null; a stored name that is not an EventType constant makes
        // valueOf throw IllegalArgumentException.
        return type != null ? Contract.EventType.valueOf(type) : null;
    }

    @Override
    public Date getCreated() {
        return getDate("date_added");
    }

    @Override
    public String getAccount() {
        return getString("account");
    }

    @Override
    public byte[] getAttachment() {
        return getBlob("attachment");
    }

    @Override
    public String getDriveAttachmentId() {
        return getString("drive_attachment");
    }

    @Override
    public String getMimeType() {
        return getString("mime_type");
    }

    @Override
    public byte[] getThumbnail() {
        return getBlob("thumbnail");
    }

    @Override
    public boolean hasLocation() {
        // A null, zero or negative gps_time counts as no location, whatever the latitude and
        // longitude columns hold.
        return !isNull("gps_time") && cursor.getLong(column("gps_time")) > 0;
    }

    @Override
    public double getLatitude() {
        return isNull("latitude") ? 0 : cursor.getDouble(column("latitude"));
    }

    @Override
    public double getLongitude() {
        return isNull("longitude") ? 0 : cursor.getDouble(column("longitude"));
    }

    @Override
    public int getAccuracy() {
        return isNull("accuracy") ? 0 : cursor.getInt(column("accuracy"));
    }

    @Override
    public String getAddress() {
        return getString("address");
    }

    @Override
    public Date getLocationDate() {
        return getDate("gps_time");
    }

    @Override
    public Bundle getBundle() {
        // A null or absent bundle column reaches Bundle.fromJson as null.
        return Bundle.fromJson(getString("bundle"));
    }
}
