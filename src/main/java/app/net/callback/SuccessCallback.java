/*
 * RestClient posts onSuccess to its handler with the full body text.
 */
package app.net.callback;

/**
 * 请求成功（2xx）时收到响应体
 */
public interface SuccessCallback {
    void onSuccess(String result);
}
