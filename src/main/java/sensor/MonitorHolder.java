/*
 * Keeps one DeviceStateInfo created at class load and returned by every getInstance call.
 */
package sensor;

import com.ixreza.device.DeviceStateInfo;

public final class MonitorHolder {
    public final static DeviceStateInfo instance = new DeviceStateInfo();

    public static DeviceStateInfo getInstance() {
        return instance;
    }
}
