/*
 * Measures TCP connect times to host:port targets and keeps a window of at most range recent
 * results in pingResults. startPing parses the targets, stores the settings and posts a delayed
 * message (what 1) with them in a Bundle to a Handler that uses PingMessageCallback. pingHosts
 * runs the connects from such a Bundle, and triggerPing posts the next message. getPingAverage and
 * isNetAvailable read the shared list under its lock, and stopPing removes pending what-1
 * messages.
 */
package com.ixreza.agent.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.handler.misc.PingMessageCallback;

import java.lang.ref.SoftReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NativeTcpPing {
    public int timeout; //ms
    public String[] hosts;
    public int[] ports;
    public int interval; //ms
    public Handler handler;
    public static NativeTcpPing instance;
    public int range;
    /**
     * Connect times in milliseconds, oldest first; the list is capped at range entries by
     * pingHosts.
     */
    public final List<Integer> pingResults = Collections.synchronizedList(new LinkedList());

    public static NativeTcpPing getInstance() {
        if (instance == null) {
            instance = new NativeTcpPing();
        }
        return instance;
    }

    private int getLastPing() {
        synchronized (pingResults) {
            if (pingResults.size() <= 0) return -1;
            else {
                return pingResults.get(pingResults.size() - 1);
            }
        }
    }

    /**
     * Uses integer division, so [10, 20, 25] gives 55 / 3 = 18; an empty list gives -1.
     */
    public int getPingAverage() {
        synchronized (pingResults) {
            if (pingResults.size() <= 0) return -1;
            else {
                int sum = 0;
                int num = pingResults.size();
                for (Integer res : pingResults) {
                    sum = sum + res;
                }

                return (sum/num);
            }
        }
    }

    public boolean isNetAvailable() {
        int last = getLastPing();
        return (last < 2000); //under 2000 ms, or no result yet, counts as available.
    }

    public void startPing(String[] hosts /*xx.xx.xx.xx:port*/, int timeout /*ms*/, int interval /*ms*/, int range /* count*/, int validatedInterval /*only validated*/) throws Exception {
        if (hosts == null || hosts.length <= 0 || timeout<=0
        || interval <=0 || range <=0 || validatedInterval <=0 || validatedInterval > 70000) {
            return;
        }

        String[] actualHost = new String[hosts.length];
        int[] actualPort = new int[hosts.length];
        for (int i = 0; i < hosts.length; ++i) {
            int colon = hosts[i].lastIndexOf(":");
            if (colon != -1) {
                actualHost[i] = hosts[i].substring(0, colon);
                actualPort[i] = Integer.parseInt(hosts[i].substring(colon + 1, hosts[i].length()));
            }
        }

        this.hosts = actualHost;
        this.ports = actualPort;
        this.timeout = timeout;
        this.interval = interval;
        this.range = range;
        // The Handler is created only once and is bound to the Looper of the thread that first
        // calls startPing; later calls reuse it.
        if (handler == null) {
            handler = new Handler(new PingMessageCallback(this));
        }
        scheduleNextPing();
    }

    /**
     * Removes only pending messages (what 1), so a ping already in progress still finishes.
     */
    public void stopPing() {
        if (handler != null) {
            handler.removeMessages(1);
        }
    }

    /**
     * Takes a snapshot of the current settings for the message; the message runs interval ms
     * later.
     */
    private void scheduleNextPing() {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putStringArray("hosts", hosts);
            bundle.putIntArray("ports", ports);
            bundle.putInt("timeout", timeout);
            bundle.putInt("range", range);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, interval);
        }
    }

    public static void triggerPing(NativeTcpPing ping) {
        ping.scheduleNextPing();
    }

    /**
     * Connects to each host in turn and records the elapsed time. Once range results exist, the
     * oldest is removed first: with range 3, [10, 20, 30] plus 40 gives [20, 30, 40]. The catch
     * sits outside the loop, so a failed or timed-out connect skips all the remaining hosts in
     * that round.
     */
    public static void pingHosts(NativeTcpPing ping, Bundle bundle) {
        try {
            String[] hosts = bundle.getStringArray("hosts");
            int[] ports = bundle.getIntArray("ports");
            int timeout = bundle.getInt("timeout");
            int range = bundle.getInt("range");
            SoftReference<Socket> socketRef = new SoftReference<Socket>(new Socket());
            for (int i = 0; i < hosts.length; ++i) {
                Socket socket = socketRef.get();
                if (socket.isClosed()) {
                    Socket finalNewSocket = new Socket();
                    SoftReference<Socket> ref = new SoftReference<Socket>(finalNewSocket);
                    socket = ref.get();
                }

                socket.setKeepAlive(true);
                socket.setSoTimeout(timeout);
                socket.setTcpNoDelay(true); //disable Nagle's algorithm.

                long start = System.currentTimeMillis();
                socket.connect(new InetSocketAddress(hosts[i], ports[i]), timeout);

                if (socket.isConnected()) {
                    long elapsed = System.currentTimeMillis() - start;
                    if (ping.pingResults.size() < range) ping.pingResults.add((int)elapsed);
                    else {
                        ping.pingResults.remove(0);
                        ping.pingResults.add((int)elapsed);
                    }
                }
                if (socket == null || socket.isClosed()) {
                    //do nothing
                } else {
                    socket.close();
                }
            }
        } catch (Exception e) {}
    }
}
