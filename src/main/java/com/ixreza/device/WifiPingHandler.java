/*
 * Runs the repeating Wi-Fi RSSI poll on its looper, re-arming message 1 after each
 * NetworkStateInfo.updateWifiRssi call.
 */
package com.ixreza.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixreza.config.AgentConfig;

public final class WifiPingHandler extends Handler {
	public NetworkStateInfo owner;
	public WifiPingHandler(NetworkStateInfo networkState, Looper looper, byte ignored) {
		this(networkState, looper);
	}

	public WifiPingHandler(NetworkStateInfo networkState, Looper looper) {
		super(looper);
		this.owner = networkState;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			super.handleMessage(msg);
			break;
		case 1:
			// Clearing duplicates first keeps exactly one pending poll after the message is
			// re-sent.
			removeMessages(1);
			NetworkStateInfo.updateWifiRssi(this.owner);
			sendEmptyMessageDelayed(1, AgentConfig.getInstance().getPingIntervalMs());
			break;
		}
	}
}
