package com.velraria.client.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for PushMessage.
 *
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into
 * the JSON that is transmitted over HTTP when working with the Device API.
 * </p>
 *
 */
public final class PushMessage extends GenericJson {

    /**
     * The value may be {@code null}.
     */
    @Key
    private String registrationId;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String collapseKey;

    /**
     * The value may be {@code null}.
     */
    @Key
    private EmptyResponse data;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String deviceSerial;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Integer retry;

    /**
     * The value may be {@code null}.
     */
    @Key
    private Integer ttl;

    /**
     * @param collapseKey
     *            or {@code null} for none
     */
    public PushMessage setCollapseKey(String collapseKey) {
        // Each setter returns this so calls can be chained. A null value leaves the property out
        // of the JSON body.
        this.collapseKey = collapseKey;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public EmptyResponse getData() {
        return data;
    }

    /**
     * @param data
     *            or {@code null} for none
     */
    public PushMessage setData(EmptyResponse data) {
        // Keys put into data with set are written as a nested JSON object.
        this.data = data;
        return this;
    }

    /**
     * @return value or {@code null} for none
     */
    public String getDeviceSerial() {
        return deviceSerial;
    }

    /**
     * @param deviceSerial
     *            or {@code null} for none
     */
    public PushMessage setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
        return this;
    }

    /**
     * @param retry
     *            or {@code null} for none
     */
    public PushMessage setRetry(Integer retry) {
        // No range check is made here, and the value is sent as given.
        this.retry = retry;
        return this;
    }

    /**
     * @param ttl
     *            or {@code null} for none
     */
    public PushMessage setTtl(Integer ttl) {
        // No range check is made here, and the value is sent as given.
        this.ttl = ttl;
        return this;
    }

    @Override
    public PushMessage set(String name, Object value) {
        // A declared name writes that field. Other names are kept as extra JSON keys.
        return (PushMessage) super.set(name, value);
    }

    @Override
    public PushMessage clone() {
        // The cast holds because clone returns an object of this same class.
        return (PushMessage) super.clone();
    }
}
