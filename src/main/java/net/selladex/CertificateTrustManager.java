/*
 * X509 trust manager for the HTTP client. When the client's custom check is off, server checks go
 * to the platform's default trust manager. When it is on, every certificate in the chain must be
 * within its validity period and verify against the public key of the client's configured
 * certificate. Verification failures are logged through the client's logger and rethrown as
 * CertificateException; a certificate outside its validity period throws from checkValidity
 * without being logged.
 */
package net.selladex;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ixreza.http.HttpClient;

final public class CertificateTrustManager implements X509TrustManager {
    public HttpClient httpClient;

    public CertificateTrustManager(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array, never null.
        return new java.security.cert.X509Certificate[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The flag is read on every call, so a change on the client applies to the next check.
        if (!HttpClient.isCustomCheckEnabled(httpClient)) {
            defaultTrustManager().checkServerTrusted(chain, authType);
            return;
        }
        if (chain == null || chain.length == 0) {
            return;
        }
        // Leaf and intermediate certificates alike must be signed by the configured key. In a
        // two-certificate chain both verify calls must succeed, so an intermediate signed by any
        // other key is rejected.
        for (X509Certificate cert : chain) {
            cert.checkValidity();
            try {
                cert.verify(HttpClient.getCertificate(httpClient).getPublicKey());
            } catch (NoSuchAlgorithmException e) {
                HttpClient.getLogger(httpClient).exception("verify customer certificate publicKey exception", e);
                throw new CertificateException(e);
            } catch (SignatureException e) {
                HttpClient.getLogger(httpClient).exception("verify customer certificate publicKey exception", e);
                throw new CertificateException(e);
            } catch (NoSuchProviderException e) {
                HttpClient.getLogger(httpClient).exception("verify customer certificate publicKey exception", e);
                throw new CertificateException(e);
            } catch (InvalidKeyException e) {
                HttpClient.getLogger(httpClient).exception("verify customer certificate publicKey exception", e);
                throw new CertificateException(e);
            }
        }
    }

    /**
     * Builds a new factory on each call, for the default algorithm, initialised with a null
     * KeyStore, which selects the system default trust store. Returns the first X509TrustManager
     * the factory offers. Algorithm or key store errors, and the case with no X509 manager, all
     * surface as CertificateException.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
