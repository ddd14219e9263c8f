/*
 * Runs on the worker looper and turns queued messages into InteractManager calls. Message 0 starts
 * a method from the bundled time and event, 1 ends the method stored under the bundled key, 2
 * takes one sample tick, and 3 cancels the sampling chain.
 */
package app.interact;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixreza.interact.MethodEvent;

public final class InteractHandler extends Handler {

	public InteractManager manager;

	public InteractHandler(InteractManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Bundle bundle = msg.getData();
			if (bundle != null) {
				long time = bundle.getLong("mmTimeMs");
				MethodEvent metaMethod = bundle.getParcelable("metaMethod");
				manager.startMetaMethod(time, metaMethod);
			}
			break;
		case 3:
			// Dropping queued sample messages breaks the loop in which handleSample posts the next
			// tick, so sampling halts until startSampler posts a new one.
			removeMessages(2);
			break;
		case 2:
			manager.handleSample();
			break;
		case 1:
			Bundle bundle1 = msg.getData();
			if (bundle1 != null) {
				long time = bundle1.getLong("mmTimeMs");
				String key = bundle1.getString("mmKey");
				manager.endMetaMethodByKey(time, key);
			}
			break;
		default:
			break;
		}
	}
}
