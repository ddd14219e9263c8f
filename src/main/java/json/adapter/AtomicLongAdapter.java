/*
 * Gson adapter that writes an AtomicLong as its current value through the wrapped adapter. It
 * reads by taking that adapter's result as a Number and wrapping its long value in a new
 * AtomicLong.
 */
package json.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

final public class AtomicLongAdapter extends TypeAdapter<AtomicLong> {
    public final TypeAdapter delegate;

    public AtomicLongAdapter(TypeAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void write(JsonWriter out, AtomicLong value) throws IOException {
        delegate.write(out, value.get());
    }

    @Override
    public final AtomicLong read(JsonReader in) throws IOException {
        Number value = (Number) delegate.read(in);
        // A non-integral value such as 2.7 becomes 2, because longValue truncates.
        return new AtomicLong(value.longValue());
    }
}
