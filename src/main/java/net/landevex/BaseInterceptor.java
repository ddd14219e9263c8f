/*
 * Empty abstract base for OkHttp interceptors; each subclass supplies intercept itself.
 */
package net.landevex;

import okhttp3.Interceptor;

public abstract class BaseInterceptor implements Interceptor {
}
