/*
 * Gives JSONObject construction and toString the same paired timing records as the JSONArray
 * wrapper, tagging them "JSONObject/<init>" or "JSONObject/toString" with the value 3 and a fresh
 * trace id per call.
 */
package com.ixreza.agent.android.instrumentation;

import com.ixreza.interact.InteractCollector;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectInstrumentation {
    public JSONObjectInstrumentation() {
    }

    public static JSONObject init(String json) throws JSONException {
            String id = InteractCollector.newTraceId();
            try {
                InteractCollector.recordEvent(id, "JSONObject/<init>", 3, 0L);
                JSONObject result = new JSONObject(json);
                InteractCollector.recordEventNow(id, "JSONObject/<init>");
                return result;
            } catch (JSONException e) {
                InteractCollector.recordEventNow(id, "JSONObject/<init>");
                throw e;
            }
    }

    public static String toString(JSONObject thisJSONObject, int spacesCount) throws JSONException {
        String id = InteractCollector.newTraceId();

        try {
            InteractCollector.recordEvent(id, "JSONObject/toString", 3, 0L);
            String result = thisJSONObject.toString(spacesCount);
            InteractCollector.recordEventNow(id, "JSONObject/toString");
            return result;
        } catch (JSONException e) {
            // toString(int) declares JSONException, so the record is closed here as well before
            // rethrowing.
            InteractCollector.recordEventNow(id, "JSONObject/toString");
            throw e;
        }
    }

    /**
     * No try block: JSONObject.toString() declares no checked exception, so the record is closed
     * on the normal path only.
     */
    public static String toString(JSONObject thisJSONObject) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "JSONObject/toString", 3, 0L);
        String result = thisJSONObject.toString();
        InteractCollector.recordEventNow(id, "JSONObject/toString");
        return result;
    }
}
