/*
 * Drives NetworkModule through start and stop, using Robolectric shadows for connectivity,
 * location, telephony and battery, then reads the device and network beans it builds. The
 * controller, the module and DeviceStateInfo all come from shared singletons. For that reason the
 * before-method gives them the app context and restore resets every field the tests can change.
 * Tests that need a new reading advance the looper clock by 6 s before reading.
 */
package com.ixreza.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixreza.agent.android.comm.data.DeviceStateInfoBean;
import com.ixreza.agent.android.comm.data.NetStateInfoBean;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.network.NetworkModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;

import sensor.MonitorHolder;
import upload.ManagerHolder;

/**
 * Device and network state as the agent's NetworkModule keeps it: the battery receiver, the GPS
 * setting observer and the network location listener fill what the records carry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceStateInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgentController controller = ManagerHolder.getInstance();
    private final NetworkModule module = controller.getNetworkModule();
    private final DeviceStateInfo state = MonitorHolder.getInstance();
    private ShadowLocationManager locations;

    @Before
    public void start() {
        // Given the app context before module.start runs.
        controller.context = app;
        ApmDataSender.context = app;
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active LTE mobile connection, which the network bean later shows as type
        // "net" with the LTE subtype.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AgentConfig.getInstance().useLocationService.set(true);
        // Both states refresh at most every 5 s of elapsed time since boot: the device has been up a while.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        module.start();
    }

    @After
    public void restore() {
        module.stop();
        AgentConfig.getInstance().useLocationService.set(false);
        controller.context = null;
        ApmDataSender.context = null;
        state.contentResolver = null;
        state.locationManager = null;
        state.lastDeviceUpdate = 0;
        state.availableBattery = 0;
        state.gpsOpen = false;
        state.gpsLatitude = 0;
        state.gpsLongitude = 0;
        state.orientation = 1;
        // Cleared so that the next test's NetworkStateInfo starts without this test's context and
        // system services.
        NetworkStateInfo network = NetworkStateInfo.getInstance(null);
        network.lastNetworkUpdate = 0;
        network.context = null;
        network.telephonyManager = null;
        network.wifiManager = null;
    }

    @Test
    public void receiversAndObserversFillTheRecordedDeviceState() {
        // Level 45 of scale 50 gives 45 * 100 / 50 = 90 percent, the value asserted below.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Notifying a change to the location-providers setting lets the GPS observer see that the
        // GPS provider was just enabled.
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("location_providers_allowed"), null);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        locations.simulateLocation(here);
        // Runs the queued broadcast, observer and location callbacks before the beans are read.
        shadowOf(getMainLooper()).idle();

        DeviceStateInfoBean device = module.getDeviceStateInfo();
        assertEquals(90, device.mAvailableBattery);
        assertTrue(device.mGpsOpen);
        assertEquals(31.23, device.mGpsLatitude, 0);
        assertEquals(121.47, device.mGpsLongitude, 0);
        assertTrue(device.mAppMem > 0 && device.mAppCpu > 0);

        NetStateInfoBean net = module.getNetStateInfo();
        assertEquals("net", net.mNetworkType);
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, net.mNetworkSubtype);
    }

    @Test
    public void orientationFollowsTheDeviceBothWays() {
        // The state refreshes at most every 5 s.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Landscape is reported as 2 and portrait as 1.
        assertEquals(2, module.getDeviceStateInfo().mOrientation);
        RuntimeEnvironment.setQualifiers("+port");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, module.getDeviceStateInfo().mOrientation);
    }

    @Test
    public void stoppingTheModuleStopsTheUpdates() {
        NetworkStateInfo network = NetworkStateInfo.getInstance(null);
        // A second start adds no second signal listener.
        network.startTcpPingListener();
        module.stop();
        network.tcpPingAverage = 0;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        // The value stays 0 because no listener remains to turn the new signal strength into a
        // ping value.
        assertEquals(0, network.tcpPingAverage);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(1);
        locations.simulateLocation(here);
        shadowOf(getMainLooper()).idle();

        // Neither the later battery broadcast nor the simulated location reached the state after
        // stop.
        assertEquals(0, state.getAvailableBattery());
        assertEquals(0, state.getGpsLatitude(), 0);
    }

    @Test
    public void withoutTheNetworkProviderTheLocationIsUnknown() {
        module.stop();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        module.start();
        // When the module restarts with the network provider off, latitude and longitude both read
        // -1, which means the location is unknown.
        assertEquals(-1, state.getGpsLatitude(), 0);
        assertEquals(-1, state.getGpsLongitude(), 0);
    }
}
