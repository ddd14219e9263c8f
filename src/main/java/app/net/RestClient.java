/*
 * Each execute() builds a new OkHttpClient with the interceptors registered under
 * ConfigKey.INTERCEPTOR, posts the body through OkHttpInstrumentation.newCall3 and returns at
 * once. OkHttp then calls onFailure or onResponse on its own thread, and the chosen callback is
 * posted to the handler from ConfigHelper. One RestClient can be executed more than once, since
 * its fields are final and execute keeps no state.
 */
package app.net;

import android.os.Handler;

import app.config.ConfigHelper;
import app.config.ConfigKey;
import app.net.callback.ErrorCallback;
import app.net.callback.FailureCallback;
import app.net.callback.SuccessCallback;

import com.ixreza.agent.android.instrumentation.OkHttpInstrumentation;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;

/**
 * POST 一个 JSON 请求体，经过 AppConfig 中登记的拦截器；回调在主线程执行。
 */
public final class RestClient {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public final String url;
    public final String body;
    public final SuccessCallback success;
    public final FailureCallback failure;
    public final ErrorCallback error;

    public RestClient(String url, String body, SuccessCallback success, FailureCallback failure, ErrorCallback error) {
        this.url = url;
        this.body = body;
        this.success = success;
        this.failure = failure;
        this.error = error;
    }

    public final void execute() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Null means none are registered; interceptors are added in list order, so the first one
        // in the list sees the request first.
        ArrayList<Interceptor> interceptors = ConfigHelper.getValue(ConfigKey.INTERCEPTOR);
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
        // Read once before enqueue so both outcomes post to the same handler.
        final Handler handler = ConfigHelper.getHandler();
        OkHttpInstrumentation.newCall3(builder.build(), request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (failure != null) {
                    handler.post(failure::onFailure);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Code, message and body are read here on the OkHttp thread; body().string() loads
                // and closes the whole body, so the handler only receives plain values.
                final int code = response.code();
                final String message = response.message();
                final String result = response.body().string();
                // isSuccessful covers codes 200 to 299; for example a 404 reaches
                // error.onError(404, message), and its body is read but dropped.
                if (response.isSuccessful()) {
                    if (success != null) {
                        handler.post(() -> success.onSuccess(result));
                    }
                } else if (error != null) {
                    handler.post(() -> error.onError(code, message));
                }
            }
        });
    }
}
