package com.ixreza.agent.android.instrumentation;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Request;
import com.ixreza.interact.InteractCollector;
import com.ixreza.log.Log2;


import java.net.HttpURLConnection;
import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OkHttpInstrumentation {

    /**
     * Instrument newCall() to capture the request URL
     * @param httpClient     the caller
     * @param request        the original request object
     * @return Call  - the okhttp Call object corresponding to this instrumented call
     */
    public static com.squareup.okhttp.Call newCall(OkHttpClient httpClient, Request request) {
        // The URL is recorded under a new trace id before the Call is created.
        InteractCollector.recordUrlRequest(InteractCollector.newTraceId(), "okhttp/newCall", request.url());
        return httpClient.newCall(request);
    }


    /**
     * Recorded under "okhttp3/newCall" through recordUriRequest, unlike the URL-based
     * recordUrlRequest above.
     */
    public static okhttp3.Call newCall3(okhttp3.OkHttpClient httpClient, okhttp3.Request request) {
        InteractCollector.recordUriRequest(InteractCollector.newTraceId(), "okhttp3/newCall", request.url().uri());
        return httpClient.newCall(request);
    }

    /**
     * Instrument urlConnection.open() to capture the URL
     * @param urlFactory the url factory
     * @param url   the url to open
     * @return the opened connection
     */
    public static HttpURLConnection open(OkUrlFactory urlFactory, URL url) {
        InteractCollector.recordUrlRequest(InteractCollector.newTraceId(), "okhttp-urlconnection/open", url);
        return urlFactory.open(url);
    }
    /**
     * Instrument Call.execute() to capture the request URL
     * If recording the request fails, the call is executed anyway; errors from execute() are rethrown.
     * @param call  the retrofit call
     * @return the response of the call
     * @throws Exception
     */
    public static Response execute(Call call) throws Exception{
        // The flag stays true only until recording succeeds. If recording throws, the error is
        // logged and the call still executes. Once the flag is false, an exception from execute is
        // logged and rethrown.
        boolean retryAnyway = true;
        try {
            InteractCollector.recordUriRequest(InteractCollector.newTraceId(), "retrofit2/execute", call.request().url().uri());
            retryAnyway = false;
            return call.execute();
        } catch (Exception e) {
            Log2.getLogger().error("retrofit2.Call.execute() error",e);
            if (!retryAnyway) {
                throw e;
            }
            // Reached only when recording failed. This execute is outside the try, so its
            // exceptions propagate directly.
            return call.execute();
        }
    }

    public static void enqueue(Call call, Callback callback) {
        // There is no guard here. If recording throws, the call is never enqueued.
        InteractCollector.recordUriRequest(InteractCollector.newTraceId(), "retrofit2/enqueue", call.request().url().uri());
        call.enqueue(callback);
    }
}
