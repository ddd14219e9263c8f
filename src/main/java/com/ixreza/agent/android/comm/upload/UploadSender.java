package com.ixreza.agent.android.comm.upload;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.comm.transfer.SDKResponseBean;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import d.f.agent.upload.PeerHostnameVerifier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts one gzipped JSON payload to a fixed url, without the config (used for the crash upload of
 * the safe-guard exit). The url may name the collector by its stored IP; the peer host is then
 * checked instead of the name.
 */
public final class UploadSender {
    public final String url;
    public final Logger logger = Log2.getLogger();
    /**
     * The collector's response code, -1 until an answer was read.
     */
    public volatile int responseCode = -1;

    public UploadSender(String url) {
        this.url = url;
    }

    /**
     * A url naming a host (not an IP literal) is checked by the platform verifier alone.
     */
    public static boolean shouldSkipVerification(UploadSender sender) {
        String host;
        try {
            host = new URL(sender.url).getHost();
        } catch (Exception e) {
            return true;
        }
        return !Pattern.matches("[0-9.]+|\\[?[0-9a-fA-F:]+\\]?", host);
    }

    public static void sendPayload(UploadSender sender, String payload) {
        HttpURLConnection connection = null;
        try {
            byte[] body = ActivityHandler.gzipBytes(payload.getBytes());
            connection = (HttpURLConnection) new URL(sender.url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new PeerHostnameVerifier(sender));
            }
            connection.setConnectTimeout(AgentConfig.getInstance().getTimeoutMs());
            connection.setReadTimeout(AgentConfig.getInstance().getTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            if (connection.getResponseCode() / 100 != 2) {
                sender.logger.warn("crash upload answered " + connection.getResponseCode());
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            in.close();
            SDKResponseBean response = CommonUtils.fromJson(answer.toString(), SDKResponseBean.class);
            if (response != null && response.mUploadDataResponse != null) {
                sender.responseCode = response.mUploadDataResponse.mResponseCode;
            }
        } catch (Throwable e) {
            sender.logger.exception("crash upload to " + sender.url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
