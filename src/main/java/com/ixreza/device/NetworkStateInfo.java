/*
 * Tracks the active network's type as "wifi", "net" or "wap", the mobile subtype, and a ping
 * figure in tcpPingAverage. getInstance stores the context in the shared SignalHolder instance and
 * refreshes it, and updateNetworkState runs at most once per five seconds. tcpPingAverage is
 * written by the native TCP ping average when the agent enables it, by the coarse Wi-Fi RSSI
 * mapping polled through WifiPingHandler on the main looper, and by outside callers through
 * setTcpPingAverage. The start and stop methods pair up: one for a cellular signal-strength
 * listener and one for the repeating Wi-Fi poll on message 1. context must be set before any
 * method calls getSystemService.
 */
package com.ixreza.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.NativeTcpPing;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.AgentModule;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;
import com.ixreza.netdata.AgentMetrics;

import sensor.SignalHolder;
import sensor.SignalStrengthListener;

public final class NetworkStateInfo {
	/**
	 * Remains "wifi" until updateNetworkType first succeeds.
	 */
	public String networkType = "wifi"; //网络的类型：wap,net,wifi
	/**
	 * -1 when the active network is Wi-Fi or no update has run yet.
	 */
	public int networkSubtype = -1; //wap，net的子类型
	public int tcpPingAverage = 0;
	public Context context = null;
	public TelephonyManager telephonyManager;
	public long lastNetworkUpdate = 0;//最后的网络更新时间
	public Logger logger = Log2.getLogger();
	public NetworkStateInfo(byte ignored) {
		this();
	}
	public NetworkStateInfo(){}
	public WifiManager wifiManager;
	public WifiInfo wifiInfo;
	public WifiPingHandler wifiPingHandler;
	public SignalStrengthListener signalListener;

	/**
	 * A null context keeps the one stored earlier; with no stored context at all, the shared
	 * instance is returned without a refresh.
	 */
	public static NetworkStateInfo getInstance(Context context) {
		if (context != null)
			SignalHolder.getInstance().context = context;
		if (SignalHolder.getInstance().context != null)
			SignalHolder.getInstance().updateNetworkState();
		return SignalHolder.getInstance();
	}

	/**
	 * Maps wap to 1, net to 2 and wifi to 3; any other string also gives 3.
	 */
	public final int getNetworkTypeCode() {
		if (networkType.equals("wap"))
			return 1;
		if (networkType.equals("net"))
			return 2;
		if (networkType.equals("wifi"))
			return 3;
		return 3;
	}

	public final String getNetworkType() {
		return networkType;
	}

	/**
	 * Does nothing when there is no SIM or a listener already exists, so repeated calls register
	 * only once.
	 */
	public final void startTcpPingListener()// 注册监听信号强度(tcpPingAverage)
	{
		if (telephonyManager == null) {
			this.telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		}
		if (telephonyManager == null) {
			logger.error("Unable to retrieve reference to TelephonyManager. Disabling TCPPing listener.");
			return;
		}
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			logger.warn("no SIM. Disabling TCPPing listener.");
		} else if (signalListener == null) {
			logger.info("start TCPPing listener.");
			signalListener = new SignalStrengthListener(this);
			telephonyManager.listen(signalListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	public final void stopTcpPingListener() {
		// Removes the signal listener and clears the cached manager; startTcpPingListener looks
		// it up again and registers a new listener.
		if (signalListener != null) {
			telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
			signalListener = null;
		}
		this.telephonyManager = null;
	}
	
	/**
	 * The first poll runs after one ping interval. Repeated calls queue extra messages, but
	 * WifiPingHandler removes pending message 1 each time it handles one, so they collapse into
	 * one loop.
	 */
	public final void startWifiPingListener()// 注册监听信号强度(tcpPingAverage)
	{
		if (wifiManager == null) {
			wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		}
		if (wifiManager == null) {
			logger.error("Unable to retrieve reference to TelephonyManager. Disabling WifiPing listener.");
			return;
		}else{
			logger.info("start WifiPing listener.");
			getWifiPingHandler().sendEmptyMessageDelayed(1, AgentConfig.getInstance().getPingIntervalMs());
		}
	}
	
	/**
	 * Removing the pending message 1 ends the loop started by startWifiPingListener.
	 */
	public final void stopWifiPingListener() {
		if(wifiManager == null){
			return;
		}
		if(getWifiPingHandler().hasMessages(1)){
			getWifiPingHandler().removeMessages(1);
		}
	}
	
	/**
	 * Created lazily on the main looper, so handleMessage and updateWifiRssi run on the main
	 * thread.
	 */
	private WifiPingHandler getWifiPingHandler() {
		if (wifiPingHandler == null) {
			wifiPingHandler = new WifiPingHandler(this, Looper.getMainLooper(), (byte) 0);
		}
		return wifiPingHandler;
	}
	
	/**
	 * Without ACCESS_WIFI_STATE, the previously cached wifiInfo is reused.
	 */
	public static void updateWifiRssi(NetworkStateInfo networkStateInfo) {
		if (networkStateInfo.wifiManager == null) {
			networkStateInfo.logger.error("Wifi has changed disconnected now.");
			return;
		}
		try {
			if (CommonUtils.hasPermission(
					networkStateInfo.context,
					"android.permission.ACCESS_WIFI_STATE")) {
				networkStateInfo.wifiInfo = networkStateInfo.wifiManager
						.getConnectionInfo();
			}
		} catch (Throwable ex) {
			networkStateInfo.logger
					.exception("java.lang.SecurityException,This Crash Caused By ANR "
							+ ", PLS To Fix ANR " + ", This Trace May Be Not Useful!",
							ex);
			return;
		}
		if (networkStateInfo.wifiInfo == null) {
			networkStateInfo.logger.error("Wifi has changed disconnected now.");
			return;
		}
		int rssi = networkStateInfo.wifiInfo.getRssi();
		// Example: an RSSI of -60 dBm sets 1000 and -40 dBm sets 1.
		if (rssi < -50) {
			networkStateInfo.tcpPingAverage = 1000;
		} else {
			networkStateInfo.tcpPingAverage = 1;
		}
	}

	public static int setTcpPingAverage(NetworkStateInfo networkStateInfo, int tcpPingAverage) {
		networkStateInfo.tcpPingAverage = tcpPingAverage;
		return tcpPingAverage;
	}

	/**
	 * Replaces tcpPingAverage with the native average only when the agent is an AgentController
	 * whose metrics exist and are enabled, and config allows both native library loading and TCP
	 * ping; otherwise it returns the last stored value.
	 */
	public final int getTcpPing() {
		AgentModule module = Agent.getImpl();
		if ((module != null) && ((module instanceof AgentController))) {
			AgentMetrics agentMetrics = ((AgentController) module).getAgentMetrics();
			if ((agentMetrics != null)
					&& (AgentConfig.getInstance().getNeedLoadSo())
					&& (agentMetrics.isEnabled())
					&& (AgentConfig.getInstance().getTcpPingEnabled())) {
				this.tcpPingAverage = NativeTcpPing.getInstance().getPingAverage();
			}
		}
		return this.tcpPingAverage;
	}

	public final void updateNetworkState() {
		long now = SystemClock.elapsedRealtime();
		// Example: with lastNetworkUpdate at 20000 ms, a call at 25000 ms returns early and one at
		// 25001 ms refreshes.
		if (now - lastNetworkUpdate <= 5000L) {
			return;
		}
		
		updateNetworkSubtype();
		getTcpPing();
		
		updateNetworkType();
		// Written even when the lookups report failure, so a failed lookup waits another five
		// seconds before it is retried.
		lastNetworkUpdate = now;
	}

	/**
	 * Returns -1 without touching networkSubtype when the service or network info is unavailable.
	 * Network types other than Wi-Fi and mobile keep the previous subtype.
	 */
	public final int updateNetworkSubtype() {
		ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr == null) {
			logger.error("connectivityMgr null");
			return -1;
		}
		NetworkInfo networkdInfo = null;
		try {
			if (CommonUtils.hasPermission(this.context,
					"android.permission.ACCESS_NETWORK_STATE")){
				networkdInfo = conMgr.getActiveNetworkInfo();
			}
		} catch (Exception ex) {
			logger.exception("getActiveNetworkInfo exception", ex);
		}
		if ((networkdInfo == null) || (!networkdInfo.isAvailable())) {
			logger.error("networkdInfo null or not available");
			return -1;
		}
		
		if (networkdInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			networkSubtype = -1;
		} else if (networkdInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			networkSubtype = networkdInfo.getSubtype();//返回网络的类型
		}
		return networkSubtype;
	}

	/**
	 * Mobile networks are "wap" when the lowercased extra info contains "wap" or equals "#777",
	 * and "net" otherwise. Example: "CMWAP" becomes "cmwap" and gives "wap". Non-mobile, non-Wi-Fi
	 * networks give "net". Returns false and keeps the old type when no usable network is found.
	 */
	public final boolean updateNetworkType() {
		try {
			ConnectivityManager connectivityMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = null;
			if (CommonUtils.hasPermission(this.context,"android.permission.ACCESS_NETWORK_STATE")) {
				networkInfo = connectivityMgr.getActiveNetworkInfo(); //获取当前可用的网络
			}
			if ((networkInfo == null) || (!networkInfo.isAvailable())) {
				logger.error("NetworkInfo null or not available");
				return false;
			}
			
			String type = "wifi";
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				type = "wifi";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				String extraInfo = networkInfo.getExtraInfo();
				type = "net";
				if (extraInfo != null) {
					String lowerExtraInfo = extraInfo.toLowerCase();
					if ((!lowerExtraInfo.contains("wap")) && (!"#777".equals(lowerExtraInfo))) {
						if (lowerExtraInfo.contains("net"));
						else if (lowerExtraInfo.contains("lte"));
					} else {
						type = "wap";
					}
				}
			} else {
				type = "net";
			}
			networkType = type;
			return true;
		} catch (Exception ex) {
			logger.exception("NetworkInfo Exception", ex);
		}
		return false;
	}

	public final int getNetworkSubtype() {
		return this.networkSubtype;
	}

}
