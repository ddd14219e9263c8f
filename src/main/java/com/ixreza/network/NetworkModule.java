/*
 * Drives the device and network state collectors that the agent's records draw on. start refreshes
 * the device state, registers the battery receiver and the location observer, and optionally asks
 * for network location. When TCP ping is enabled, it also starts either the Wi-Fi or the TCP ping
 * listener, chosen by the current network type. stop tears these down, stops both listeners
 * whichever one ran, and stops the native ping too. The getters build fresh beans from the
 * NetworkStateInfo singleton and from the shared DeviceStateInfo, and updateServers starts the
 * native TCP ping toward the given servers.
 */
package com.ixreza.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.util.NativeTcpPing;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import com.ixreza.device.DeviceStateInfo;
import com.ixreza.device.NetworkStateInfo;

import sensor.MonitorHolder;

/**
 * The device and network state that records carry (access mode, device state), kept by
 * NetworkStateInfo and DeviceStateInfo; with TCP ping on, the ping listener for the current
 * network type runs, and with the native library the TCP ping to the servers.
 */
public final class NetworkModule extends MonitorBase {
    /**
     * One DeviceStateInfo from MonitorHolder. AppInfo's CPU and memory readers and SdkComm's
     * session id reach it through this field.
     */
    public DeviceStateInfo deviceStateInfo = MonitorHolder.getInstance();

    public NetworkModule(AgentController controller) {
        super(controller);
    }

    public final NetworkStateInfo getNetworkStateInfo() {
        return NetworkStateInfo.getInstance(agent.getContext());
    }

    public final void start() {
        // The network type is read once, here; a network change after start does not switch which
        // ping listener runs.
        NetworkStateInfo networkStateInfo = getNetworkStateInfo();
        deviceStateInfo.updateDeviceState();
        // After updateDeviceState, which sets the content resolver the GPS observer needs.
        deviceStateInfo.registerBatteryReceiver();
        deviceStateInfo.registerLocationObserver();
        if (AgentConfig.getInstance().getUseLocationService()) {
            deviceStateInfo.requestNetworkLocation();
        }
        if (AgentConfig.getInstance().getTcpPingEnabled()) {
            // Any type other than "wifi", including null, selects the TCP ping listener. Calling
            // equals on the literal avoids a null dereference.
            if ("wifi".equals(networkStateInfo.getNetworkType())) {
                networkStateInfo.startWifiPingListener();
            } else {
                networkStateInfo.startTcpPingListener();
            }
        }
        running = true;
    }

    public final void stop() {
        running = false;
        NetworkStateInfo networkStateInfo = getNetworkStateInfo();
        // Both listeners are stopped, since stop does not know which one start picked.
        networkStateInfo.stopWifiPingListener();
        networkStateInfo.stopTcpPingListener();
        deviceStateInfo.unregisterReceivers();
        DeviceStateInfo.stopLocationUpdates(deviceStateInfo);
        NativeTcpPing.getInstance().stopPing();
    }

    // servers: "ip:port"
    public final void updateServers(String[] servers) {
        AgentConfig config = AgentConfig.getInstance();
        try {
            // The servers, timeout, ping interval, 5 and the interval again are passed as they
            // stand. A failure to start is logged and swallowed, so the caller carries on.
            NativeTcpPing.getInstance().startPing(servers, config.getTimeoutMs(), config.getPingIntervalMs(), 5, config.getPingIntervalMs());
        } catch (Exception e) {
            logger.exception("start tcp ping", e);
        }
    }

    public final void refresh() {
        // The returned holder is discarded; only the shared device state is actually refreshed
        // here.
        getNetworkStateInfo();
        deviceStateInfo.updateDeviceState();
    }

    public final NetStateInfoBean getNetStateInfo() {
        NetworkStateInfo networkStateInfo = getNetworkStateInfo();
        NetStateInfoBean bean = new NetStateInfoBean();
        bean.mNetworkType = networkStateInfo.getNetworkType();
        bean.mNetworkSubtype = networkStateInfo.getNetworkSubtype();
        bean.mTcpPing = networkStateInfo.getTcpPing();
        return bean;
    }

    /**
     * Returns the same kind of bean as getNetStateInfo, built anew on each call.
     */
    public final NetStateInfoBean getAccessMode() {
        return getNetStateInfo();
    }

    public final DeviceStateInfoBean getDeviceStateInfo() {
        DeviceStateInfo info = deviceStateInfo;
        // Refreshes the shared device state before copying it, so each bean reflects the moment of
        // the call. The orientation is narrowed to a byte.
        info.updateDeviceState();
        DeviceStateInfoBean bean = new DeviceStateInfoBean();
        bean.mGpsLongitude = info.getGpsLongitude();
        bean.mGpsLatitude = info.getGpsLatitude();
        bean.mAppMem = info.getAppMemValue();
        bean.mAppCpu = info.getAppCpuValue();
        bean.mSysAvailMem = info.sysAvailMem;
        bean.mSysCpu = info.sysCpu;
        bean.mAvailStorage = info.getAvailStorage();
        bean.mAvailableBattery = info.availableBattery;
        bean.mOrientation = (byte) info.getOrientation();
        bean.mGpsOpen = info.isGpsOpen();
        bean.mBluetoothOpen = info.isBluetoothOpen();
        bean.mOrientationLocked = info.isOrientationLocked();
        return bean;
    }

    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) agent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both count as offline.
        // SdkComm.isOnline, and through it canSend, rely on this.
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
