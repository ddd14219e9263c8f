/*
 * Wraps JSONArray parsing and serialization with paired InteractCollector records under a fresh
 * trace id, using the value 3 and names such as "JSONArray/toString".
 */
package com.ixreza.agent.android.instrumentation;

import com.ixreza.interact.InteractCollector;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayInstrumentation {
    public JSONArrayInstrumentation() {
    }

    public static JSONArray init(String json) throws JSONException {
        String id = InteractCollector.newTraceId();
        // The id is created outside the try so that the catch can close the same record.
        try {
            InteractCollector.recordEvent(id, "JSONArray/<init>", 3, 0L);
            JSONArray result = new JSONArray(json);
            InteractCollector.recordEventNow(id, "JSONArray/<init>");
            return result;
        } catch (JSONException e) {
            InteractCollector.recordEventNow(id, "JSONArray/<init>");
            throw e;
        }
    }

    public static String toString(JSONArray thisJSONArray, int spacesCount) throws JSONException {
        String id = InteractCollector.newTraceId();

        try {
            InteractCollector.recordEvent(id, "JSONArray/toString", 3, 0L);
            String result = thisJSONArray.toString(spacesCount);
            InteractCollector.recordEventNow(id, "JSONArray/toString");
            return result;
        } catch (JSONException e) {
            InteractCollector.recordEventNow(id, "JSONArray/toString");
            throw e;
        }
    }

    /**
     * The no-argument toString declares no checked exception, so no catch is needed to close the
     * record.
     */
    public static String toString(JSONArray thisJSONArray) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "JSONArray/toString", 3, 0L);
        String result = thisJSONArray.toString();
        InteractCollector.recordEventNow(id, "JSONArray/toString");
        return result;
    }
}
