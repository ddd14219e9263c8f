package com.ixreza.agent.android.comm.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Header and value rows of the compacted upload sections (ActivityHandler.compactUploadData).
 */
final class BeanRows {

    private BeanRows() {
    }

    static JSONArray keys(String... names) {
        JSONArray keys = new JSONArray();
        for (String name : names) {
            keys.put(name);
        }
        return keys;
    }

    /**
     * The object's values in the order of the keys; a missing key gives JSON null, so every row
     * keeps the header's length.
     */
    static JSONArray values(JSONArray keys, JSONObject object) {
        JSONArray row = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            Object value = object.opt(keys.optString(i));
            row.put(value == null ? JSONObject.NULL : value);
        }
        return row;
    }
}
