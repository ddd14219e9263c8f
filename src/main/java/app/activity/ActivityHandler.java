package app.activity;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixreza.activity.ActivityMonitor;
import com.ixreza.agent.android.util.LooperHandler;

/**
 * 消息处理回调
 */
final public class ActivityHandler extends LooperHandler {

	public ActivityMonitor monitor;

	public ActivityHandler(ActivityMonitor monitor,
                           Looper looper) {
		super(looper);
		this.monitor = monitor;
	}

	@Override
	public final void handleMessage(Message msg) {

		if (ActivityMonitor.getAgentConfig(monitor) == null) {
			return;
		}

		Bundle bundle = msg.getData();
		String activityName = bundle.getString("acName");
		long activityTimeUs = bundle.getLong("acTimeMs");

		switch (msg.what) {
			case 8:
				ActivityMonitor.onActivityResume(monitor, activityName, activityTimeUs);
				break;
			case 9:
				ActivityMonitor.onActivityPause(monitor, activityName, activityTimeUs);
				break;
			case 10:
				SystemClock.sleep(500);
				ActivityMonitor.getAgentConfig(monitor).getActivityPauseMs().report(1);
				break;
			default:
				break;
		}

		super.handleMessage(msg);
	}

}
