/*
 * Implemented by the hosting screen so both clients can report progress and page finish, and start
 * pickers whose results it hands back.
 */
package webclient;

import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

/**
 * 网页加载与文件选择的回调，由承载 WebView 的页面实现。
 */
public interface WebPageListener {

    void onPageProgress(int newProgress);

    void onPageFinished(WebView view, String url);

    /**
     * 启动相册或相机，结果以同一请求码回到页面的 onActivityResult
     */
    void launchActivityForResult(Intent intent, int requestCode);
}
