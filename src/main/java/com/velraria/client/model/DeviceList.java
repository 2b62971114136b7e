package com.velraria.client.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for DeviceCollection.
 *
 * <p>
 * This is the Java data model class that specifies how to parse/serialize into
 * the JSON that is transmitted over HTTP when working with the Device API.
 * </p>
 *
 */
public final class DeviceList extends GenericJson {

    static {
        // refers to the item type of the list
        Data.nullOf(Device.class);
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<Device> items;

    /**
     * @return value or {@code null} for none
     */
    public List<Device> getItems() {
        // Returns the list held by this object, not a copy. Changes to it change this DeviceList.
        return items;
    }

    @Override
    public DeviceList set(String name, Object value) {
        return (DeviceList) super.set(name, value);
    }

    @Override
    public DeviceList clone() {
        // The cast holds because clone returns an object of this same class.
        return (DeviceList) super.clone();
    }
}
