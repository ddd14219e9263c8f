/*
 * Hostname verifier with two modes. With the client's custom check on, it verifies the session
 * against the client's configured target host instead of the requested hostname. Otherwise it
 * requires a peer host, rejects one that contains a fixed literal, and applies the platform
 * default verifier to the requested hostname.
 */
package net.selladex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.ixreza.config.AgentConfig;
import com.ixreza.http.HttpClient;

final public class SslHostnameVerifier implements HostnameVerifier {


    public HttpClient httpClient;

    public SslHostnameVerifier(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        if (HttpClient.isCustomCheckEnabled(httpClient)) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(HttpClient.getTargetHost(httpClient), session);
        }

        String peerHost = session.getPeerHost();
        // The peer host is logged only when request and response logging is enabled.
        if (peerHost != null && AgentConfig.getInstance().requestResponseLogEnabled.get()) {
            HttpClient.getLogger(httpClient).info("peerHost : " + peerHost);
        }
        return peerHost != null && !peerHost.contains("317844B0CDB0A832")
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
