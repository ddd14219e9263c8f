package app.net.callback;

/**
 * 服务器返回了非 2xx 的状态码
 */
public interface ErrorCallback {
    void onError(int errCode, String errorMessage);
}
