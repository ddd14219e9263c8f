/*
 * Gson adapter that maps an AtomicLongArray to a JSON array. Each element is written through the
 * wrapped adapter, and on reading each element is taken as a Number and stored in a new array of
 * matching length.
 */
package json.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

final public class AtomicLongArrayAdapter extends TypeAdapter<AtomicLongArray> {
    public final TypeAdapter delegate;

    public AtomicLongArrayAdapter(TypeAdapter delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void write(JsonWriter out, AtomicLongArray value) throws IOException {
        out.beginArray();
        // Each element is read separately, so the output is not an atomic snapshot of the whole
        // array.
        for (int i = 0, length = value.length(); i < length; i++) {
            delegate.write(out, value.get(i));
        }
        out.endArray();
    }

    @Override
    public final AtomicLongArray read(JsonReader in) throws IOException {
        // Elements are buffered in a list because the size is unknown until the closing bracket.
        // An empty JSON array yields a zero-length array.
        List<Long> list = new ArrayList<Long>();
        in.beginArray();
        while (in.hasNext()) {
            long value = ((Number) delegate.read(in)).longValue();
            list.add(value);
        }
        in.endArray();
        int size = list.size();
        AtomicLongArray array = new AtomicLongArray(size);
        for (int i = 0; i < size; ++i) {
            array.set(i, list.get(i));
        }
        return array;
    }
}
