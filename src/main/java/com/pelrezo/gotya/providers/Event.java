package com.pelrezo.gotya.providers;

import android.util.Base64;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;

/**
 * One logged event of a device, stored in the "events" table. Its Drive form is a JSON file
 * written by toBytes and read by fromBytes.
 */
@DatabaseTable(tableName = "events", daoClass = EventDaoImpl.class)
public class Event {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;
    /** Drive file id of the event file; null until uploaded or when stored from Drive. */
    @DatabaseField(columnName = "drive_id")
    private String driveId;
    /** Drive file id of the attachment. */
    @DatabaseField(columnName = "drive_attachment")
    private String driveAttachment;
    /** Name of the Drive account the event is synced with; null while it belongs to none. */
    @DatabaseField(columnName = "account")
    private String account;
    /** Flags an event to be removed from Drive by the next sync, then deleted locally. */
    @DatabaseField(columnName = "deleted")
    private boolean deleted;
    /** Serial of the device that logged the event. */
    @DatabaseField(columnName = "device")
    private String device;
    @DatabaseField(columnName = "date_added", dataType = DataType.DATE_LONG)
    private Date dateAdded;
    /** Marks an event of this device to be uploaded by the next sync. */
    @DatabaseField(columnName = "forcesync")
    private boolean forceSync;
    @DatabaseField(columnName = "type")
    private Contract.EventType type;
    @DatabaseField(columnName = "attachment", dataType = DataType.BYTE_ARRAY)
    private byte[] attachment;
    @DatabaseField(columnName = "attachment_name")
    private String attachmentName;
    @DatabaseField(columnName = "mime_type")
    private String mimeType;
    @DatabaseField(columnName = "latitude")
    private double latitude;
    @DatabaseField(columnName = "longitude")
    private double longitude;
    /** Location accuracy in metres. */
    @DatabaseField(columnName = "accuracy")
    private int accuracy;
    @DatabaseField(columnName = "address")
    private String address;
    /** Time of the location fix; null for events without a location. */
    @DatabaseField(columnName = "gps_time", dataType = DataType.DATE_LONG)
    private Date gpsTime;
    /** The extras, a Bundle in JSON form. */
    @DatabaseField(columnName = "bundle")
    private String bundle;
    @DatabaseField(columnName = "thumbnail", dataType = DataType.BYTE_ARRAY)
    private byte[] thumbnail;

    Event() {
    }

    /**
     * A new event of this moment, not yet synced.
     */
    Event(Contract.EventType type, String device, Bundle extras) {
        this.type = type;
        this.device = device;
        this.dateAdded = new Date();
        this.bundle = extras.toJson();
    }

    /**
     * Increments the database helper's reference count; release it with
     * DatabaseHelper.releaseHelper().
     */
    public static EventDaoImpl getDao() throws SQLException {
        return DatabaseHelper.getHelper().getDao(Event.class);
    }

    /**
     * The Drive file form. Without the attachment flag the attachment bytes are left out: they
     * are uploaded as a file of their own, named by drive_attachment.
     */
    public byte[] toBytes(boolean withAttachment) throws IOException {
        try {
            JSONObject json = new JSONObject()
                    .put("device", device)
                    .put("type", type.name())
                    .put("date_added", getTime(dateAdded))
                    .put("drive_attachment", driveAttachment)
                    .put("attachment_name", attachmentName)
                    .put("mime_type", mimeType)
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .put("accuracy", accuracy)
                    .put("address", address)
                    .put("gps_time", getTime(gpsTime))
                    .put("bundle", bundle)
                    .put("thumbnail", encode(thumbnail));
            if (withAttachment) {
                json.put("attachment", encode(attachment));
            }
            return json.toString().getBytes(UTF8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the Drive file form; null when it is not an event.
     */
    public static Event fromBytes(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, UTF8));
            Event event = new Event();
            event.device = json.getString("device");
            event.type = Contract.EventType.valueOf(json.getString("type"));
            event.dateAdded = getDate(json, "date_added");
            event.driveAttachment = getString(json, "drive_attachment");
            event.attachmentName = getString(json, "attachment_name");
            event.mimeType = getString(json, "mime_type");
            event.latitude = json.optDouble("latitude", 0);
            event.longitude = json.optDouble("longitude", 0);
            event.accuracy = json.optInt("accuracy", 0);
            event.address = getString(json, "address");
            event.gpsTime = getDate(json, "gps_time");
            event.bundle = getString(json, "bundle");
            event.thumbnail = decode(getString(json, "thumbnail"));
            event.attachment = decode(getString(json, "attachment"));
            return event;
        } catch (JSONException e) {
            return null;
        } catch (IllegalArgumentException e) {
            // unknown type or bad Base64
            return null;
        }
    }

    private static Long getTime(Date date) {
        return date != null ? date.getTime() : null;
    }

    private static Date getDate(JSONObject json, String name) {
        return json.isNull(name) ? null : new Date(json.optLong(name));
    }

    private static String getString(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    private static String encode(byte[] bytes) {
        return bytes != null ? Base64.encodeToString(bytes, Base64.NO_WRAP) : null;
    }

    private static byte[] decode(String text) {
        return text != null ? Base64.decode(text, Base64.NO_WRAP) : null;
    }

    public byte[] getAttachment() {
        return attachment;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public String getAttachmentMimeType() {
        return mimeType;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getDeviceSerial() {
        return device;
    }

    public String getDriveAttachment() {
        return driveAttachment;
    }

    public void setDriveAttachment(String driveAttachment) {
        this.driveAttachment = driveAttachment;
    }

    /**
     * Keeps the event out of the next upload query.
     */
    public void clearForceSync() {
        this.forceSync = false;
    }

    public Contract.EventType getType() {
        return type;
    }
}
