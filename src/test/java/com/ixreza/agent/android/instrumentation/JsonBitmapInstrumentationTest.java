/*
 * Checks that the JSONObject, JSONArray and BitmapFactory wrappers each leave a completed
 * MethodEvent named after the wrapped class and method. The events are read through
 * InteractEvents, whose constructor turns interact reporting on and drains older events, and whose
 * close turns reporting off. The JSON events sit at depth 3 and the decode at depth 2, and a parse
 * that throws is still recorded while the JSONException reaches the caller.
 */
package com.ixreza.agent.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import com.ixreza.interact.MethodEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

/**
 * The JSON and Bitmap wrappers time the wrapped call as a method event of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonBitmapInstrumentationTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with recording on and earlier
     * events drained.
     */
    InteractEvents events = new InteractEvents();

    @After
    public void tearDown() {
        events.close();
    }

    @Test
    public void jsonAndBitmapCallsBecomeTimedMethodEvents() throws Exception {
        // The wrappers return what the plain calls would, checked by the string round trip.
        JSONObject object = JSONObjectInstrumentation.init("{\"a\":1}");
        assertEquals("{\"a\":1}", JSONObjectInstrumentation.toString(object));
        JSONArray array = JSONArrayInstrumentation.init("[1,2]");
        assertEquals("[1,2]", JSONArrayInstrumentation.toString(array));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is encoded so that decodeByteArray receives valid bytes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactoryInstrumentation.decodeByteArray(png.toByteArray(), 0, png.size());

        for (String method : new String[]{"JSONObject/<init>", "JSONObject/toString", "JSONArray/<init>", "JSONArray/toString"}) {
            MethodEvent event = events.await(method);
            // Each JSON event has depth 3, a display name equal to its method name, and an end
            // time not before its start.
            assertEquals(3, event.getDepth());
            assertEquals(method, event.getDisplayName());
            assertTrue(event.getEndTime() >= event.getStartTime());
        }
        // The bitmap decode is recorded one level shallower, at depth 2.
        assertEquals(2, events.await("BitmapFactory/decodeByteArray").getDepth());
    }

    @Test
    public void aFailedParseIsTimedAndRethrown() throws Exception {
        try {
            JSONObjectInstrumentation.init("{broken");
            // fail is reached only if the broken text parsed; the expected JSONException skips it.
            fail();
        } catch (JSONException expected) {
        }
        // The call that threw is still recorded as a completed event.
        events.await("JSONObject/<init>");
    }
}
