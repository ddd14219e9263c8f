/*
 * Imitates the version-check library's builder with a plain HttpURLConnection GET on a background
 * thread. Results are posted to the main looper, and a non-cancelable dialog either downloads to
 * the cache directory or calls the cancel listeners.
 */
package com.allenliu.versionchecklib.v2.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.allenliu.versionchecklib.callback.OnCancelListener;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the version-check library (no registry serves it). executeMission GETs the request
 * url off the main thread and hands the body (or the failure) to the listener on the main thread.
 * When the listener returns UIData, an update dialog shows its title and text: confirm downloads
 * the download url into the cache directory; cancel calls the cancel listener and, for a forced
 * update, the force-update listener.
 */
public class DownloadBuilder {

    public final String requestUrl;
    public final RequestVersionListener listener;
    public OnCancelListener onCancelListener;
    public ForceUpdateListener forceUpdateListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public AlertDialog dialog;
    public File downloadedFile;

    public DownloadBuilder(String requestUrl, RequestVersionListener listener) {
        this.requestUrl = requestUrl;
        this.listener = listener;
    }

    public DownloadBuilder setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public DownloadBuilder setForceUpdateListener(ForceUpdateListener forceUpdateListener) {
        this.forceUpdateListener = forceUpdateListener;
        return this;
    }

    public void executeMission(Context context) {
        new Thread(() -> {
            try {
                String body = new String(get(requestUrl), "UTF-8");
                mainHandler.post(() -> onVersion(context, body));
            } catch (IOException e) {
                mainHandler.post(() -> listener.onRequestVersionFailure(e.getMessage()));
            }
        }, "versionchecklib-request").start();
    }

    public void onVersion(Context context, String body) {
        UIData uiData = listener.onRequestVersionSuccess(this, body);
        if (uiData == null) {
            return;
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(uiData.title)
                .setMessage(uiData.content)
                .setCancelable(false)
                .setPositiveButton("立即升级", (d, which) -> download(context, uiData.downloadUrl))
                .setNegativeButton("取消", (d, which) -> cancel())
                .create();
        dialog.show();
    }

    public void cancel() {
        if (onCancelListener != null) {
            onCancelListener.onCancel();
        }
        if (forceUpdateListener != null) {
            forceUpdateListener.onShouldForceUpdate();
        }
    }

    public void download(Context context, String downloadUrl) {
        File dir = new File(context.getCacheDir(), "versionchecklib");
        new Thread(() -> {
            try {
                byte[] apk = get(downloadUrl);
                dir.mkdirs();
                File file = new File(dir, "update.apk");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(apk);
                }
                downloadedFile = file;
            } catch (IOException e) {
                Log.w("versionchecklib", "download failed: " + downloadUrl, e);
            }
        }, "versionchecklib-download").start();
    }

    public static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
