/*
 * RestClient posts onFailure to its handler; the IOException itself is dropped.
 */
package app.net.callback;

/**
 * 请求未能完成（网络异常）
 */
public interface FailureCallback {
    void onFailure();
}
