/*
 * Wraps each BitmapFactory decode overload so its duration can be traced. Every method takes a new
 * id from InteractCollector.newTraceId() and records an opening event with that id, a
 * "BitmapFactory/..." name, the value 2 and 0L. It then runs the same BitmapFactory call with the
 * same arguments, records the closing event through recordEventNow with the same id and name, and
 * returns the bitmap unchanged. The id is what pairs the two records, so each call takes its own.
 */
package com.ixreza.agent.android.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.TypedValue;

import com.ixreza.interact.InteractCollector;

import java.io.FileDescriptor;
import java.io.InputStream;

/**
 * Holds no state; every method is static and independent of the others.
 */
public class BitmapFactoryInstrumentation {
    public BitmapFactoryInstrumentation() {
    }

    /**
     * A null result from BitmapFactory, which signals undecodable data, still gets its closing
     * record; an exception thrown by the decode skips recordEventNow, so the opening record stays
     * unpaired.
     */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeByteArray", 2, 0L);
        Bitmap result = BitmapFactory.decodeByteArray(data, offset, length, opts);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeByteArray");
        return result;
    }

    public static Bitmap decodeFile(String pathName, BitmapFactory.Options opts) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeFile", 2, 0L);
        Bitmap result = BitmapFactory.decodeFile(pathName, opts);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeFile");
        return result;
    }

    /**
     * outPadding and opts are passed through unchanged, so any fields BitmapFactory fills in reach
     * the caller's own objects.
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeFileDescriptor", 2, 0L);
        Bitmap result = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeFileDescriptor");
        return result;
    }

    public static Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options opts) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeResource", 2, 0L);
        Bitmap result = BitmapFactory.decodeResource(res, resId, opts);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeResource");
        return result;
    }

    /**
     * All five arguments are forwarded in their original order; the wrapper adds only the two
     * records around the call.
     */
    public static Bitmap decodeResourceStream(Resources res, TypedValue value, InputStream is, Rect pad, BitmapFactory.Options opts) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeResourceStream", 2, 0L);
        Bitmap result = BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeResourceStream");
        return result;
    }

    /**
     * The stream is read only by BitmapFactory; this wrapper neither resets nor closes it, so its
     * position after return is wherever the decode left it.
     */
    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeStream", 2, 0L);
        Bitmap result = BitmapFactory.decodeStream(is, outPadding, opts);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeStream");
        return result;
    }

    /**
     * Records under the same "BitmapFactory/decodeByteArray" name as the Options overload, so the
     * two cannot be told apart in the collected events.
     */
    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeByteArray", 2, 0L);
        Bitmap result = BitmapFactory.decodeByteArray(data, offset, length);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeByteArray");
        return result;
    }

    public static Bitmap decodeFile(String pathName) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeFile", 2, 0L);
        Bitmap result = BitmapFactory.decodeFile(pathName);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeFile");
        return result;
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeFileDescriptor", 2, 0L);
        Bitmap result = BitmapFactory.decodeFileDescriptor(fd);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeFileDescriptor");
        return result;
    }

    /**
     * Shares its event name with the Options overload; only the forwarded arguments differ.
     */
    public static Bitmap decodeResource(Resources res, int resId) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeResource", 2, 0L);
        Bitmap result = BitmapFactory.decodeResource(res, resId);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeResource");
        return result;
    }

    public static Bitmap decodeStream(InputStream is) {
        String id = InteractCollector.newTraceId();
        InteractCollector.recordEvent(id, "BitmapFactory/decodeStream", 2, 0L);
        Bitmap result = BitmapFactory.decodeStream(is);
        InteractCollector.recordEventNow(id, "BitmapFactory/decodeStream");
        return result;
    }
}
