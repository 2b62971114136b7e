package com.velraria.client.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Model definition for Device.
 *
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into
 * the JSON that is transmitted over HTTP when working with the Device API.
 * </p>
 *
 */
public final class Device extends GenericJson {

    /**
     * The JSON property names come from these field names. Owner and created have no getter, but
     * get("owner") and get("created") still read them.
     */
    @Key
    private Owner owner;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String gcmToken;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String label;

    /**
     * The value may be {@code null}.
     */
    @Key
    private DateTime lastModification;



    /**
     * The value may be {@code null}.
     */
    @Key
    private String serial;

    /**
     * The value may be {@code null}.
     */
    @Key
    private DateTime created;
    
    /**
     * @return value or {@code null} for none
     */
    public String getGcmToken() {
        return gcmToken;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getLabel() {
        // Returns the label of the device, or null for none.
        return label;
    }

    /**
     * @return value or {@code null} for none
     */
    public DateTime getLastModification() {
        return lastModification;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getSerial() {
        return serial;
    }

    @Override
    public Device set(String name, Object value) {
        // A declared name writes that field. Any other name is kept as an extra key and is
        // serialized with the object.
        return (Device) super.set(name, value);
    }

    @Override
    public Device clone() {
        // The cast holds because clone returns an object of this same class.
        return (Device) super.clone();
    }
}
