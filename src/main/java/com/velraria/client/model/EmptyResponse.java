package com.velraria.client.model;

import com.google.api.client.json.GenericJson;

/**
 * JSON object without declared fields, used as the data of a push message.
 *
 */
public final class EmptyResponse extends GenericJson {

    @Override
    public EmptyResponse set(String name, Object value) {
        // With no declared fields, every name given here is stored as an extra key. This is how
        // push data entries are added.
        return (EmptyResponse) super.set(name, value);
    }

    @Override
    public EmptyResponse clone() {
        return (EmptyResponse) super.clone();
    }
}
