/*
 * Tests the agent's TCP ping and Wi-Fi signal loop under Robolectric, and runs their timed work by
 * advancing the main looper's clock. The TCP tests point the shared AgentConfig's default server
 * at a loopback ServerSocket, hand it to NetworkModule.updateServers, and read the samples and
 * average from the NativeTcpPing singleton. The Wi-Fi test feeds a shadow WifiInfo's RSSI into
 * NetworkStateInfo and reads tcpPingAverage. The config, the ping and the state object are all
 * process-wide singletons, so every test puts back what it changed.
 */
package com.ixreza.agent.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ixreza.config.AgentConfig;
import com.ixreza.device.NetworkStateInfo;
import com.ixreza.network.NetworkModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The TCP ping the agent starts with the server address (NetworkModule.updateServers), pointed at
 * a port on this machine, and the Wi-Fi signal loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcpPingTest {
    /**
     * Shared with every other test in the process, so the server address it holds is saved in
     * serverAddr and written back in tearDown.
     */
    AgentConfig config = AgentConfig.getInstance();
    String serverAddr = config.defaultServerAddr;

    @After
    public void tearDown() {
        // Stopping the ping and emptying its results gives the next test no samples and an average
        // of -1, which the first test asserts before any interval has run.
        NativeTcpPing.getInstance().stopPing();
        NativeTcpPing.getInstance().pingResults.clear();
        config.defaultServerAddr = serverAddr;
    }

    @Test
    public void tcpPingMeasuresTheConnectToTheServer() throws Exception {
        // Port 0 picks a free port, and a backlog of 10 lets the OS queue the pings' connects even
        // though nothing ever calls accept.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            config.defaultServerAddr = "127.0.0.1:" + server.getLocalPort();
            new NetworkModule(null).updateServers(new String[]{config.getDefaultServerAddr()});
            // The ping only measures when the looper advances, so there are no samples yet and the
            // average reads -1.
            assertEquals(-1, NativeTcpPing.getInstance().getPingAverage());

            // Advancing two ping intervals runs two scheduled pings, which gives exactly the two
            // results asserted next.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getPingIntervalMs() * 2L));
            assertEquals(2, NativeTcpPing.getInstance().pingResults.size());
            assertTrue(NativeTcpPing.getInstance().getPingAverage() >= 0);
            assertTrue(NativeTcpPing.getInstance().isNetAvailable());
        }
    }

    @Test
    public void tcpPingGivesUpAConnectThatGetsNoAnswerAfterTheTimeout() throws Exception {
        // A backlog of 1 lets the loop below fill the queue with few sockets, after which connects
        // time out after 500 ms instead of succeeding.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Fills the accept queue; from then on the server drops connection attempts unanswered.
            List<Socket> waiting = new ArrayList<>();
            try {
                while (true) {
                    Socket socket = new Socket();
                    waiting.add(socket);
                    socket.connect(server.getLocalSocketAddress(), 500);
                }
            } catch (SocketTimeoutException expected) {
                // the queue is full
            }
            config.defaultServerAddr = "127.0.0.1:" + server.getLocalPort();
            new NetworkModule(null).updateServers(new String[]{config.getDefaultServerAddr()});
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getPingIntervalMs()));
            // The ping's connect must give up near the configured timeout; the 5 s margin allows
            // for slow scheduling but still fails a connect that waits far longer.
            assertTrue(System.currentTimeMillis() - start < config.getTimeoutMs() + 5000);
            // A ping whose connect timed out adds no usable sample, so the average stays at -1.
            assertEquals(-1, NativeTcpPing.getInstance().getPingAverage());
            // Closed only after the assertions, so the accept queue stays full while the ping
            // runs.
            for (Socket socket : waiting) {
                socket.close();
            }
        }
    }

    @Test
    public void wifiLoopTurnsTheSignalIntoThePingValue() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-70);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkStateInfo state = NetworkStateInfo.getInstance(app);
        int before = state.tcpPingAverage;
        // An agent started before (another Application) leaves its WifiManager behind: look it up anew.
        WifiManager wifiManager = state.wifiManager;
        state.wifiManager = null;
        try {
            state.startWifiPingListener();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getPingIntervalMs()));
            // At an RSSI of -70 the loop stores 1000 as the ping value, and at -40 it stores 1, so
            // a stronger signal gives a smaller value.
            assertEquals(1000, state.tcpPingAverage);
            shadowOf(info).setRssi(-40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(config.getPingIntervalMs()));
            assertEquals(1, state.tcpPingAverage);
        } finally {
            state.stopWifiPingListener();
            // Puts the singleton's fields back so later tests see the state as this test found it.
            state.tcpPingAverage = before;
            state.wifiManager = wifiManager;
        }
    }
}
