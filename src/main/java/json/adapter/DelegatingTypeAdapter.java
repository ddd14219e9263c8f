/*
 * Forwarding adapter whose target is set once, after construction. A second setDelegate call fails
 * with AssertionError, and read or write before the target is set throws IllegalStateException.
 * This lets the adapter be handed out before the adapter it forwards to exists.
 */
package json.adapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class DelegatingTypeAdapter<T> extends TypeAdapter<T> {

    public TypeAdapter<T> delegate;

    public void setDelegate(TypeAdapter<T> delegate) {
        if (this.delegate != null) {
            throw new AssertionError();
        }
        this.delegate = delegate;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        if (delegate == null) {
            throw new IllegalStateException();
        }
        return delegate.read(in);
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (delegate == null) {
            throw new IllegalStateException();
        }
        delegate.write(out, value);
    }
}
