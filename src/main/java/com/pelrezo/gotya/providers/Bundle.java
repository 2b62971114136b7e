package com.pelrezo.gotya.providers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * String key/value extras of an event, stored in the "bundle" column as a JSON object.
 */
public class Bundle {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    /**
     * Null when the key is absent.
     */
    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public String toJson() {
        return new JSONObject(values).toString();
    }

    /**
     * A null or unparsable value gives an empty bundle.
     */
    public static Bundle fromJson(String json) {
        Bundle bundle = new Bundle();
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    bundle.put(key, object.getString(key));
                }
            } catch (JSONException e) {
                return new Bundle();
            }
        }
        return bundle;
    }
}
