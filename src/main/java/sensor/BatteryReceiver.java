/*
 * Broadcast receiver that turns the battery level and scale extras into a percentage and stores it
 * on the DeviceStateInfo given at construction.
 */
package sensor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixreza.device.DeviceStateInfo;

/**
 * 设备应用分析： 电池广播接收器
 * <p>
 */
public final class BatteryReceiver extends BroadcastReceiver {
    public DeviceStateInfo monitor;

    public BatteryReceiver(DeviceStateInfo monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra("level", 0);
        int scale = intent.getIntExtra("scale", 100);
        // Example: level 45 with scale 50 gives 4500 / 50 = 90. Integer division truncates, and a
        // missing level yields 0.
        int battery = (level * 100) / scale;  //获取的是电量的百分比
        DeviceStateInfo.setAvailableBattery(monitor, battery);
    }
}
