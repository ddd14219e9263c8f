/*
 * Passes the web page's load progress to the agent's X5 monitor and then to the hosting screen,
 * and turns the page's file requests into camera or gallery launches. Either chooser entry point
 * stores the page's callback, then openChooser asks the WebPageListener to start the camera or a
 * gallery picker with one of two request codes. The hosting screen must route the matching result
 * to onAlbumResult or onCameraResult. Both of those end in deliver, which answers the stored
 * callback and clears it.
 */
package webclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import app.config.ConfigHelper;

import com.ixreza.agent.android.instrumentation.WebView5XClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 客户端回调：把加载进度交给页面，网页选择文件时打开相册或相机，并把选中的图片交回网页。
 */
public class AppWebChromeClient extends WebChromeClient {

    /**
     * The hosting screen's onActivityResult matches these codes to pick onAlbumResult or
     * onCameraResult.
     */
    public static final int REQUEST_CODE_ALBUM = 1001;
    public static final int REQUEST_CODE_CAMERA = 1002;

    public final WebPageListener listener;
    /**
     * 网页等待结果的回调，每次选择只应答一次
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Callback from the older openFileChooser path, which takes a single Uri instead of an array;
     * deliver clears it the same way.
     */
    public ValueCallback<Uri> uploadMessage;

    public AppWebChromeClient(WebPageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        WebView5XClient.initJSMonitorX5(view, newProgress);
        listener.onPageProgress(newProgress);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Stored before the chooser opens so deliver can answer it when the result comes back; a
        // newer request overwrites one still unanswered.
        filePathCallback = callback;
        // Null params count as no capture request, so the gallery opens.
        openChooser(params != null && params.isCaptureEnabled());
        // Returning true tells the WebView this client handles the request and will call the
        // callback itself.
        return true;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        uploadMessage = callback;
        // Any non-empty capture value opens the camera; a null or empty one opens the gallery.
        openChooser(!TextUtils.isEmpty(capture));
    }

    /**
     * 网页要求拍照时打开相机，否则打开相册
     */
    public final void openChooser(boolean capture) {
        if (capture) {
            listener.launchActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only images are offered, whatever accept type the page asked for.
            intent.setType("image/*");
            listener.launchActivityForResult(intent, REQUEST_CODE_ALBUM);
        }
    }

    public void onAlbumResult(Intent data, int resultCode) {
        // A cancelled pick or a missing intent delivers null, which still answers and clears the
        // callback.
        deliver(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
    }

    public void onCameraResult(Intent data, int resultCode) {
        Uri uri = null;
        // On cancel, uri stays null and deliver still clears the pending callbacks.
        if (resultCode == Activity.RESULT_OK && data != null) {
            uri = data.getData();
            // 未指定输出文件时相机只返回缩略图，存到缓存目录后交给网页
            Bitmap photo = data.getParcelableExtra("data");
            // A returned data URI wins; the bitmap is saved only when no URI came back.
            if (uri == null && photo != null) {
                // The millisecond timestamp keeps photos taken at different times from overwriting
                // each other in the cache directory.
                File file = new File(ConfigHelper.getAppContext().getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // JPEG at quality 90; uri is set only after compress returns, so a write
                    // failure leaves it null and the page receives null.
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    uri = Uri.fromFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        deliver(uri);
    }

    /**
     * 取消时交回 null，网页才能再次选择
     */
    public final void deliver(Uri uri) {
        // Both callbacks are checked because either chooser entry point may have stored one; each
        // is answered once and then cleared.
        if (filePathCallback != null) {
            // The array form gets null, not an empty array, when nothing was picked.
            filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            filePathCallback = null;
        }
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
            uploadMessage = null;
        }
    }
}
