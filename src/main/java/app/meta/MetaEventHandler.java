/*
 * Sends message 0 (a DNS event) and message 1 (a socket event) from msg.obj to the NetDataHandler
 * on this looper. Any other code is ignored.
 */
package app.meta;

import android.os.Looper;
import android.os.Message;

import com.ixreza.agent.android.util.LooperHandler;
import com.ixreza.netdata.NetDataHandler;

public final class MetaEventHandler extends LooperHandler {
	public NetDataHandler processor;

	public MetaEventHandler(NetDataHandler processor, Looper looper) {
		super(looper);
		this.processor = processor;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			processor.handleDnsEvent(msg.obj);
			break;
		case 1:
			processor.handleSocketEvent(msg.obj);
			break;
		default:
			break;
		}
	}
}
