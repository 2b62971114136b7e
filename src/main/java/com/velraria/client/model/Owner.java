package com.velraria.client.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

/**
 * Model definition for Owner.
 *
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into
 * the JSON that is transmitted over HTTP when working with the Device API.
 * </p>
 *
 */
public final class Owner extends GenericJson {

    /**
     * No getters are declared. Read these with get("created") and get("email").
     */
    @Key
    private DateTime created;

    /**
     * The value may be {@code null}.
     */
    @Key
    private String email;

    @Override
    public Owner set(String name, Object value) {
        // A declared name writes that field. Other names are kept as extra JSON keys.
        return (Owner) super.set(name, value);
    }

    @Override
    public Owner clone() {
        return (Owner) super.clone();
    }
}
