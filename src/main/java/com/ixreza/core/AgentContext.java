/*
 * Groups the sender's inputs into two parts built once per context. AgentInfo wraps the app
 * context and config plus a DeviceInfo that reads the build fields. NetworkInfo holds the upload
 * and IP-echo urls and reads the device's IPv4 address on each call.
 */
package com.ixreza.core;

import android.content.Context;
import android.os.Build;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.config.AgentConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What ApmDataSender needs to build and address its requests: the app (context, config, device
 * summary) and the network (device IP, IP echo url, upload url from the config response).
 */
public final class AgentContext {
    public final AgentInfo agentInfo;
    /**
     * Created with the object, so getNetworkInfo never returns null; its urls start empty.
     */
    public final NetworkInfo networkInfo = new NetworkInfo();

    public AgentContext(Context context, AgentConfig config) {
        this.agentInfo = new AgentInfo(context, config);
    }

    public final AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public final NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public static final class AgentInfo {
        public final Context context;
        public final AgentConfig config;
        public final DeviceInfo deviceInfo = new DeviceInfo();

        public AgentInfo(Context context, AgentConfig config) {
            this.context = context;
            this.config = config;
        }

        public final Context getContext() {
            return context;
        }

        public final AgentConfig getAgentConfig() {
            return config;
        }

        public final DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }
    }

    public static final class DeviceInfo {
        // e.g. "Google,Pixel 4,10,29"
        public final String getSummary() {
            return Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
        }
    }

    public static final class NetworkInfo {
        /**
         * Volatile, so a url written on one thread is seen by readers on another; both start as
         * "".
         */
        public volatile String uploadUrl = "";
        public volatile String localIpUrl = "";

        /**
         * The first IPv4 address of a non-loopback interface, 0 when there is none.
         */
        public final long getIpLong() {
            // getNetworkInterfaces can return null when there are no interfaces; Collections.list
            // then throws, and the catch turns that into 0 as well.
            try {
                // Interfaces and their addresses are walked in the order the system lists them, so
                // with several networks up, the result depends on that order.
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // IPv6 addresses are skipped even when no IPv4 address exists, which then
                        // yields 0.
                        if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                            return ActivityHandler.ipToLong(address.getHostAddress());
                        }
                    }
                }
            } catch (Exception e) {
                // no interface readable
            }
            return 0L;
        }

        public final String getLocalIp() {
            return localIpUrl;
        }

        public final String getUploadUrl() {
            return uploadUrl;
        }
    }
}
