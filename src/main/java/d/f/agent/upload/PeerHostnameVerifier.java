/*
 * Decides HTTPS hostname matches for an UploadSender's connections, either delegating to the
 * platform's default verifier or rejecting the host.
 */
package d.f.agent.upload;

import com.ixreza.agent.android.comm.upload.UploadSender;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class PeerHostnameVerifier implements HostnameVerifier {
    public UploadSender sender;

    public PeerHostnameVerifier(UploadSender uploadSender) {
        this.sender = uploadSender;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // When the sender's flag is set, the default verifier decides at once and the peer host is
        // neither logged nor checked.
        if (UploadSender.shouldSkipVerification(this.sender)) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
        // 否则只检查对端主机名
        String peerHost = session.getPeerHost();
        if (peerHost != null) {
            Logger logger = Log2.getLogger();
            StringBuilder stringBuilder = new StringBuilder("peerHost : ");
            stringBuilder.append(peerHost);
            logger.info(stringBuilder.toString());
        }
        // A null peer host, or one containing the fixed marker, falls through to rejection; any
        // other host still has to pass the default verifier.
        if (peerHost != null && !peerHost.contains("317844B0CDB0A832")) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
        return false;
    }
}
