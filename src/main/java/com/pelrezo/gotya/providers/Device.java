package com.pelrezo.gotya.providers;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;

/**
 * Local record of a device (this one or another of the account), stored in the "devices" table
 * and on Drive as a JSON file. The serial is the device id.
 */
@DatabaseTable(tableName = "devices")
public class Device {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;
    @DatabaseField(columnName = "serial")
    private String serial;
    @DatabaseField(columnName = "name")
    private String name;
    /** When the name was last set; a newer remote copy wins on merge. */
    @DatabaseField(columnName = "updated", dataType = DataType.DATE_LONG)
    private Date updated;
    /** Set when the name changes, so the next sync uploads the record. */
    @DatabaseField(columnName = "sync_needed")
    private boolean syncNeeded;

    Device() {
    }

    public Device(String serial, String name) {
        this.serial = serial;
        this.name = name;
        this.updated = new Date(name != null ? System.currentTimeMillis() : 0);
    }

    /**
     * Increments the database helper's reference count; release it with
     * DatabaseHelper.releaseHelper().
     */
    public static Dao<Device, Integer> getDao() throws SQLException {
        return DatabaseHelper.getHelper().getDao(Device.class);
    }

    /**
     * Null when no device has this serial.
     */
    public static Device findBySerial(String serial) throws SQLException {
        try {
            return getDao().queryBuilder().where().eq("serial", new SelectArg(serial)).queryForFirst();
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }

    /**
     * A null device is ignored.
     */
    public static void delete(Device device) throws SQLException {
        if (device == null) {
            return;
        }
        try {
            getDao().delete(device);
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }

    /**
     * The Drive file form: serial, name and updated time.
     */
    public byte[] toJson() throws IOException {
        try {
            return new JSONObject()
                    .put("serial", serial)
                    .put("name", name)
                    .put("updated", updated.getTime())
                    .toString().getBytes(UTF8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the Drive file form; null when it is not a device.
     */
    public static Device fromJson(byte[] data) {
        try {
            JSONObject json = new JSONObject(new String(data, UTF8));
            Device device = new Device();
            device.serial = json.getString("serial");
            device.name = json.isNull("name") ? null : json.getString("name");
            device.updated = new Date(json.getLong("updated"));
            return device;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSerial() {
        return serial;
    }

    public String getName() {
        return name;
    }

    /**
     * A different name marks the record for upload.
     */
    public void setName(String name) {
        if (name == null ? this.name != null : !name.equals(this.name)) {
            syncNeeded = true;
        }
        this.name = name;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Takes the name and updated time of the other record.
     */
    public Device mergeFrom(Device other) {
        this.name = other.name;
        this.updated = other.updated;
        return this;
    }

    /**
     * Clears the upload mark.
     */
    public Device markSynced() {
        this.syncNeeded = false;
        return this;
    }
}
