/*
 * On each change notification, rereads from the monitor's LocationManager whether the GPS provider
 * is enabled, stores the result and logs the stored value.
 */
package sensor;

import android.database.ContentObserver;
import android.os.Handler;

import com.ixreza.device.DeviceStateInfo;

/**
 * 设备应用分析： 内容观察者,改变时生成log
 * <p>
 */
public final class GpsSettingObserver extends ContentObserver {
    public DeviceStateInfo monitor;

    public GpsSettingObserver(DeviceStateInfo detector, Handler handler) {
        // The handler argument is not passed on, so notifications are not posted to that handler's
        // looper.
        super(null);
        this.monitor = detector;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The provider state is queried fresh rather than taken from the notification, which
        // carries only selfChange.
        DeviceStateInfo.setGpsOpen(monitor, DeviceStateInfo.locationManagerOf(monitor).isProviderEnabled(android.location.LocationManager.GPS_PROVIDER));
        DeviceStateInfo.loggerOf(monitor).debug("ContentObserver GPS enabled : " + DeviceStateInfo.gpsOpenOf(monitor));
    }
}
