/*
 * Location listener that copies each new fix's latitude and longitude into the DeviceStateInfo. It
 * stops location updates once the network provider is disabled.
 */
package sensor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixreza.device.DeviceStateInfo;

/**
 * 设备应用分析： 定位更新的类
 * <p>
 */
public final class LocationUpdater implements LocationListener {
    public DeviceStateInfo monitor;

    public LocationUpdater(DeviceStateInfo detector) {
        this.monitor = detector;
    }

    @Override
    public final void onLocationChanged(Location location) {
        DeviceStateInfo.setGpsLatitude(monitor, location.getLatitude());
        DeviceStateInfo.setGpsLongitude(monitor, location.getLongitude());
    }

    /**
     * Enabling a provider changes nothing.
     */
    @Override
    public final void onProviderEnabled(String provider) {

    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Only disabling the "network" provider stops updates; disabling any other provider is
        // ignored.
        if ("network".equals(provider)) {
            DeviceStateInfo.stopLocationUpdates(monitor);
        }
    }

    /**
     * Status changes are ignored.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
