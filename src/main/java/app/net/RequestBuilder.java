/*
 * Setters fill the public fields and return the builder for chaining; build hands them unchanged
 * to a new RestClient, and nothing is sent until that client's execute() is called. A callback
 * left null is skipped by RestClient.
 */
package app.net;

import app.net.callback.ErrorCallback;
import app.net.callback.FailureCallback;
import app.net.callback.SuccessCallback;

/**
 * 收集一次请求的地址、JSON 请求体和回调，build 后 execute 发出。
 */
public final class RequestBuilder {

    public String url;
    public String body;
    public SuccessCallback success;
    public FailureCallback failure;
    public ErrorCallback error;

    public final RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public final RequestBuilder setBody(String body) {
        this.body = body;
        return this;
    }

    public final RequestBuilder setSuccessCallback(SuccessCallback success) {
        this.success = success;
        return this;
    }

    public final RequestBuilder setFailureCallback(FailureCallback failure) {
        this.failure = failure;
        return this;
    }

    public final RequestBuilder setErrorCallback(ErrorCallback error) {
        this.error = error;
        return this;
    }

    /**
     * Nothing is checked here; each call makes a new client with the values set so far.
     */
    public final RestClient build() {
        return new RestClient(url, body, success, failure, error);
    }
}
