/*
 * Sends GET and POST requests to the collector over HttpURLConnection. It returns an HttpResponse,
 * or null when the request fails before a usable status arrives. For HTTPS, each call builds a
 * fresh TLS context whose trust manager and hostname verifier are constructed with this client.
 * The static accessors expose this client's custom-check flag, target host, certificate and
 * logger. Timeouts are read from AgentConfig on every call, so a changed timeout applies from the
 * next request on.
 */
package com.ixreza.http;

import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import net.selladex.CertificateTrustManager;
import net.selladex.SslConfigHolder;
import net.selladex.SslHostnameVerifier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The agent's HTTP client for the collector (held by SslConfigHolder). HTTPS connections use
 * SslHostnameVerifier and CertificateTrustManager; with a customer certificate set, the server
 * chain is verified against it and the name against targetHost.
 */
public final class HttpClient {
    public Logger logger = Log2.getLogger();
    public boolean customCheckEnabled = false;
    public String targetHost;
    public X509Certificate certificate;

    public HttpClient(byte unused) {
    }

    public static HttpClient getInstance() {
        return SslConfigHolder.getInstance();
    }

    public static boolean isCustomCheckEnabled(HttpClient client) {
        // Custom checking counts as on only when the flag is set and a certificate is present; a
        // set flag with a null certificate reads as off.
        return client.customCheckEnabled && client.certificate != null;
    }

    public static String getTargetHost(HttpClient client) {
        return client.targetHost;
    }

    public static X509Certificate getCertificate(HttpClient client) {
        return client.certificate;
    }

    public static Logger getLogger(HttpClient client) {
        return client.logger;
    }

    public final HttpResponse post(byte[] body, String url, Map<String, String> headers) {
        return execute("POST", url, body, headers);
    }

    public final HttpResponse get(String url) {
        return execute("GET", url, null, null);
    }

    /**
     * Returns null when the request fails on the way (no connection, timeout, bad url).
     */
    private HttpResponse execute(String method, String url, byte[] body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // A null key manager array and a null SecureRandom let SSLContext use its
                // defaults, so only the trust decision is replaced.
                sslContext.init(null, new TrustManager[]{new CertificateTrustManager(this)}, null);
                https.setSSLSocketFactory(sslContext.getSocketFactory());
                https.setHostnameVerifier(new SslHostnameVerifier(this));
            }
            // The same millisecond timeout bounds both connecting and each read; in
            // HttpURLConnection a value of 0 means no limit.
            connection.setConnectTimeout(AgentConfig.getInstance().getTimeoutMs());
            connection.setReadTimeout(AgentConfig.getInstance().getTimeoutMs());
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // setDoOutput has to precede getOutputStream. Only calls with a body write one, so
                // get sends none.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Integer division groups the statuses: 204/100 = 2 goes on to read the body, while
            // 304/100 = 3 returns at once with a null body and the stream unread.
            if (status / 100 != 2) {
                logger.warn(method + " " + url + " answered " + status);
                return new HttpResponse(status, null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return new HttpResponse(status, answer.toByteArray());
        } catch (Throwable e) {
            logger.exception(method + " " + url, e);
            return null;
        } finally {
            // The disconnect runs on every path, including after the return value has been
            // computed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
