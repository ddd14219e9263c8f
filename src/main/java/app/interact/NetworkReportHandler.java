/*
 * Formats a network address on the handler's looper and records it as an interaction event.
 * Message 1 carries a URL in obj and message 2 carries a URI; the bundle supplies "time",
 * "interact" and "method".
 */
package app.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixreza.interact.InteractCollector;
import com.ixreza.interact.NetAddressHandler;
import com.ixreza.url.UrlFormatter;

import java.net.URI;
import java.net.URL;

public final class NetworkReportHandler extends Handler {

	public NetworkReportHandler(NetAddressHandler handler, Looper looper) {
		super(looper);
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			URL url = (URL) msg.obj;
			Bundle bundle = msg.getData();
			// If "time" is absent it defaults to 0, and that value is passed to the formatter.
			String formattedUrl = UrlFormatter.getInstance().formatUrl(url, bundle.getLong("time", 0));
			InteractCollector.recordEventWithSource(bundle.getString("interact"), bundle.getString("method"), formattedUrl);
			break;
		case 2:
			URI uri = (URI) msg.obj;
			bundle = msg.getData();
			formattedUrl = UrlFormatter.getInstance().formatUri(uri, bundle.getLong("time", 0));
			InteractCollector.recordEventWithSource(bundle.getString("interact"), bundle.getString("method"), formattedUrl);
			break;
		default:
			break;
		}
	}
}
