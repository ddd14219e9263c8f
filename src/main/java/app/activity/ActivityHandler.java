/*
 * Receives activity lifecycle messages on the given Looper and passes each one to static methods
 * of the monitor it was built with, chosen by the message code. Every message is dropped, without
 * reaching the base handler, while that monitor has no agent controller.
 */
package app.activity;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixreza.agent.android.util.LooperHandler;

/**
 * 消息处理回调
 */
final public class ActivityHandler extends LooperHandler {

	public com.ixreza.activity.ActivityHandler monitor;

	public ActivityHandler(com.ixreza.activity.ActivityHandler monitor,
                           Looper looper) {
		super(looper);
		this.monitor = monitor;
	}

	@Override
	public final void handleMessage(Message msg) {

		if (com.ixreza.activity.ActivityHandler.getAgentController(monitor) == null) {
			return;
		}

		Bundle bundle = msg.getData();
		String activityName = bundle.getString("acName");
		long activityTimeUs = bundle.getLong("acTimeMs");

		switch (msg.what) {
			case 8:
				com.ixreza.activity.ActivityHandler.onActivityResume(monitor, activityName, activityTimeUs);
				break;
			case 9:
				com.ixreza.activity.ActivityHandler.onActivityPause(monitor, activityName, activityTimeUs);
				break;
			case 10:
				// Code 10 blocks this Looper's thread for 500 ms before telling the controller's
				// SDK communication object to send code 1, so other queued messages wait behind
				// it.
				SystemClock.sleep(500);
				com.ixreza.activity.ActivityHandler.getAgentController(monitor).getSdkComm().send(1);
				break;
			default:
				break;
		}

		// Codes 8, 9 and 10, and any unknown code, all reach the base handler afterwards.
		super.handleMessage(msg);
	}

}
