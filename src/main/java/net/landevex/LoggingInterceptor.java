/*
 * OkHttp interceptor that logs each request's URL under the HTTP tag, then passes the same request
 * down the chain unchanged.
 */
package net.landevex;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

import log.util.Logger;

public class LoggingInterceptor extends BaseInterceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Logger.log("HTTP", "url = " + chain.request().url().toString());
        return chain.proceed(chain.request());
    }
}
