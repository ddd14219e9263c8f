/*
 * Starts an HttpServer on a loopback port chosen by the system that answers every path with 200
 * and a small JSON body. Requests are then sent through OkHttpInstrumentation's wrappers for
 * OkHttp 3, OkHttp 2 and Retrofit, and through the app's RequestFactory client. Each request must
 * leave a completed MethodEvent whose URL is the request URL without its query string.
 * InteractEvents is created after the server starts and closed before it stops.
 */
package com.ixreza.agent.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import app.config.AppConfig;
import app.config.ConfigKey;
import app.net.RequestFactory;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.http.GET;

/**
 * Requests through the OkHttp wrappers, against a local server, are recorded with their address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpInstrumentationTest {
    interface Api {
        /**
         * The query string here lets the test check that the recorded URL leaves it out.
         */
        @GET("api/retrofit?secret=1")
        retrofit2.Call<ResponseBody> get();
    }

    HttpServer server;
    String base;
    InteractEvents events;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // The declared length equals the body length, and closing the exchange completes the
            // response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        events = new InteractEvents();
    }

    @After
    public void tearDown() {
        events.close();
        server.stop(0);
    }

    @Test
    public void requestsAreRecordedWithTheirUrl() throws Exception {
        // off the main thread: OkHttp 3, OkHttp 2 and Retrofit calls
        Future<?> calls = Executors.newSingleThreadExecutor().submit(() -> {
            // The query "?q=2" must not appear in the recorded URL, and the response is closed so
            // its connection is released.
            OkHttpInstrumentation.newCall3(new OkHttpClient(), new Request.Builder().url(base + "api/three?q=2").build()).execute().close();
            OkHttpInstrumentation.newCall(new com.squareup.okhttp.OkHttpClient(),
                    new com.squareup.okhttp.Request.Builder().url(base + "api/two").build()).execute();
            Api api = new Retrofit.Builder().baseUrl(base).build().create(Api.class);
            ((ResponseBody) OkHttpInstrumentation.execute(api.get()).body()).close();
            return null;
        });
        // get blocks until the three calls on the executor thread finish and rethrows any failure
        // from them.
        calls.get();

        assertEquals(base + "api/three", events.await("okhttp3/newCall").getUrl());
        assertEquals(base + "api/two", events.await("okhttp/newCall").getUrl());
        assertEquals(base + "api/retrofit", events.await("retrofit2/execute").getUrl());
    }

    @Test
    public void theAppsClientGoesThroughTheInstrumentationOnTheMainThread() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // CONFIG_READY is saved so that the finally block can put it back after init changes the
        // shared config.
        Object ready = config.getValues().get(ConfigKey.CONFIG_READY);
        config.init();
        AtomicReference<String> result = new AtomicReference<>();
        try {
            // The request is built and executed on the test's own thread, and the success callback
            // stores the response body.
            RequestFactory.create().setUrl(base + "app/login").setBody("{}").setSuccessCallback(result::set).build().execute();
            // the main-thread report goes through the NetAddressHandler thread
            assertEquals(base + "app/login", events.await("okhttp3/newCall").getUrl());
            // Idles the Robolectric main looper every 20 ms, for up to 5 s, so that a callback
            // posted there can run and set the result.
            long end = System.currentTimeMillis() + 5000;
            while (result.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("{\"ok\":true}", result.get());
        } finally {
            // Runs even when an assertion fails, so later tests see the original ready value.
            config.getValues().put(ConfigKey.CONFIG_READY, ready);
        }
    }
}
