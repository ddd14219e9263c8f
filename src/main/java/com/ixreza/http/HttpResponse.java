package com.ixreza.http;

/**
 * A status code and, for a 2xx answer, the body; body stays null for any other status.
 */
public final class HttpResponse {
    public int statusCode;
    public byte[] body;

    public HttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
