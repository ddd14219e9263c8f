/*
 * create() returns a new, unshared RequestBuilder on every call.
 */
package app.net;

public final class RequestFactory {

    public static RequestBuilder create() {
        return new RequestBuilder();
    }
}
