/*
 * Holds a snapshot of device state as public fields: location, app and system memory, CPU
 * percentages, free external storage, battery level, orientation, and the Bluetooth, GPS and
 * rotation-lock switches. updateDeviceState refreshes most of these at most once every five
 * seconds, using platform services reached through ApmDataSender.getContext() and the /proc files.
 * CPU percentages come from the difference between two successive /proc samples, so the first
 * sample only sets a baseline. Battery and location values are not read here; receivers and
 * listeners built with this instance deliver them, and static setters taking an instance let
 * outside code write fields. Getters replace zero, negative or out-of-range readings with fixed
 * fallback values.
 */
package com.ixreza.device;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;

import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;

import sensor.BatteryReceiver;
import sensor.GpsSettingObserver;
import sensor.LocationUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class DeviceStateInfo {

	// GPS
	public double gpsLongitude = 0;   //GPS经度
	public double gpsLatitude = 0;    //GPS纬度
	public float appMem = 0;         //应用当前使用内存(MB)
	public float appCpu = 0;      //应用当前使用cpu(%)
	public float sysAvailMem = 0;      //系统当前可用内存(MB)
	public float sysCpu = 0;      //系统当前使用cpu(%)
	public float availStorage = 0;    //手机当前可用sd卡容量(MB)
	public int availableBattery = 0;     //当前电池剩余电量
	public byte orientation = 1; //当前手机方向,1->竖屏, 2->横屏
	public boolean gpsOpen = false;  //GPS开关状态
	public boolean bluetoothOpen = false;  //蓝牙开关状态
	public boolean orientationLocked = false; //屏幕方向开关状态
	public Logger logger = Log2.getLogger();
	/**
	 * CPU tick counters from the previous sample; while prevTotalCpu and prevProcessCpu are both
	 * zero, updateCpuUsage treats the next sample as the baseline.
	 */
	public long prevTotalCpu = 0;
	public long prevProcessCpu = 0;
	public long prevIdleCpu = 0;
	/**
	 * Set by registerBatteryReceiver and cleared by unregisterReceivers, so the receiver is only
	 * unregistered while it is registered.
	 */
	public boolean receiverRegistered = false;

	public LocationManager locationManager;
	public ContentResolver contentResolver;
	public BroadcastReceiver batteryReceiver;
	public ContentObserver locationObserver;

	public String sessionId = "";
	public String deviceInfo = "";

	/**
	 * In milliseconds, compared against SystemClock.elapsedRealtime() differences.
	 */
	private static final long MIN_REFRESH_TIME = 5 * 1000;
	public long lastDeviceUpdate = 0;
	public LocationListener locationListener = null;
	public boolean observerRegistered = false;

	/**
	 * The byte argument is not read; it only gives a second constructor signature.
	 */
	public DeviceStateInfo(byte ignored) {
		this();
	}

	public DeviceStateInfo() {
	}

	/**
	 * Static setters return the value they assign, so a caller can use the assignment as an
	 * expression.
	 */
	public static double setGpsLatitude(DeviceStateInfo deviceStateInfo, double gpsLatitude) {
		deviceStateInfo.gpsLatitude = gpsLatitude;
		return gpsLatitude;
	}

	public static double setGpsLongitude(DeviceStateInfo deviceStateInfo, double gpsLongitude) {
		deviceStateInfo.gpsLongitude = gpsLongitude;
		return gpsLongitude;
	}

	public static boolean gpsOpenOf(DeviceStateInfo deviceStateInfo) {
		return deviceStateInfo.gpsOpen;
	}

	public static Logger loggerOf(DeviceStateInfo deviceStateInfo) {
		return deviceStateInfo.logger;
	}

	public static int setAvailableBattery(DeviceStateInfo deviceStateInfo, int availableBattery) {
		deviceStateInfo.availableBattery = availableBattery;
		return availableBattery;
	}

	public static LocationManager locationManagerOf(DeviceStateInfo deviceStateInfo) {
		return deviceStateInfo.locationManager;
	}

	public static boolean setGpsOpen(DeviceStateInfo deviceStateInfo, boolean gpsOpen) {
		deviceStateInfo.gpsOpen = gpsOpen;
		return gpsOpen;
	}

	/**
	 * Refreshes Bluetooth, rotation lock, memory, CPU, orientation and storage in that order; any
	 * Throwable is logged at info level and swallowed.
	 */
	public final void updateDeviceState() {
		try {
			final long now = SystemClock.elapsedRealtime();
			// Example: with lastDeviceUpdate at 10000 ms, a call at 14000 ms does nothing and a
			// call at 15001 ms refreshes.
			if ((now - lastDeviceUpdate) > MIN_REFRESH_TIME) { // 5 seconds
				// blue tooth state
				if (CommonUtils.hasPermission(ApmDataSender.getContext(), "android.permission.BLUETOOTH")) {
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (bluetoothAdapter == null) {
						if (AgentConfig.getInstance().debugEnabled.get()) {
							logger.error("BluetoothAdapter is null while getting Bluetooth switch");
						}
					} else {
						if (bluetoothAdapter.isEnabled()) {
							bluetoothOpen = true;
							if (AgentConfig.getInstance().debugEnabled.get()) {
								logger.info("mBluetoothOpen is open");
							}
						} else {
							bluetoothOpen = false;
							if (AgentConfig.getInstance().debugEnabled.get()) {
								logger.info("mBluetoothOpen is close");
							}
						}
					}
				} else {
					logger.warn("do not have permission: android.permission.BLUETOOTH");
				}

				// go the auto rotation state
				try {
					// The resolver is fetched once and cached; registerLocationObserver and
					// unregisterReceivers rely on this cached field.
					if (contentResolver == null) {
						contentResolver = ApmDataSender.getContext()
								.getContentResolver();
					}
					if (contentResolver == null) {
						logger.error("ContentResolver is null while getting orientation lock");
					} else {
						// A non-zero ACCELEROMETER_ROTATION means auto-rotate is on; a missing
						// setting throws SettingNotFoundException, which leaves orientationLocked
						// unchanged.
						if (Settings.System.getInt(contentResolver,
								Settings.System.ACCELEROMETER_ROTATION) != 0) {
							// 自动旋转已开启
							this.orientationLocked = false;
						} else {
							this.orientationLocked = true;// 自动旋转已关闭
						}
					}
				} catch (Settings.SettingNotFoundException e) {
					logger.exception("WiseAPMSDK-DSI", e);
				}
				updateMemState();// in system and app memory
				updateCpuUsage();// in system and app cpu
				// get orientation information
				int configOrientation = ApmDataSender.getContext().getResources()
						.getConfiguration().orientation;
			
				// 检测设备方向
				if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {// 横向
					// Landscape maps to 2 and portrait to 1; any other configuration value leaves
					// orientation at its previous value.
					orientation = 2;
				} else if (configOrientation == Configuration.ORIENTATION_PORTRAIT) {// 竖向
					orientation = 1;
				}

				// A null path skips the update and keeps the old availStorage. Example: 2147483648
				// free bytes become 2048.0 MB.
				String externalPath = CommonUtils.getExternalStoragePath();
				if (externalPath != null) {
					try {
						File file = new File(externalPath);
						this.availStorage = (float) (file.getFreeSpace()
								/ 1024.0 / 1024.0);
					} catch (Exception ex) {
						logger.error("get sdcard free space exception:" + ex);
					}
				}
				// Reached only when no Throwable escaped the steps above, so a failed refresh is
				// retried on the very next call instead of after five seconds.
				lastDeviceUpdate = now;
			}
		} catch (Throwable ex) {
			logger.info("DeviceStateInfo update Exception!:" + ex.toString());
		}
	}

	/**
	 * Reads this process's total PSS in kB and the system's available memory in bytes, and stores
	 * both in MB. Example: a PSS of 51200 kB gives appMem 50.0.
	 */
	private void updateMemState()//MB
	{
		ActivityManager am;
		try {
			int pid = android.os.Process.myPid();
			int[] pids = new int[] { pid };
			am = (ActivityManager) ApmDataSender.getContext()
					.getSystemService(Context.ACTIVITY_SERVICE);
			Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
			int pidMemorySize = memoryInfo[0].getTotalPss();// 获取当前进程的内存大小kB
			// A negative PSS is ignored and appMem keeps its previous value.
			if (pidMemorySize >= 0) {
				this.appMem = (float) (pidMemorySize / 1024.0);
			}
		} catch (Throwable ex) {
			logger.error("getMemState occur NullPointerException");
			// Returning here matters because the second block uses am, which may not have been
			// assigned.
			return;
		}

		try {
			// 获取系统空闲内存
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// availMem is in bytes; 1073741824 bytes become 1024.0 MB.
			this.sysAvailMem = (float) (mi.availMem / 1024.0 / 1024.0);
		} catch (Throwable ex) {
			logger.error("getMemState occur NullPointerException");
		}
	}

	/**
	 * Computes appCpu and sysCpu as percentages of the total CPU ticks between this sample and the
	 * previous one, then makes this sample the new baseline.
	 */
	private void updateCpuUsage() {
		long[] totalCpuTime = readTotalCpuTime();
		if (totalCpuTime[0] == -1L) {
			logger.error("get total cpu time error");
			return;
		}
		// First usable sample: only the baseline is stored and no percentage is computed.
		if ((prevTotalCpu == 0) && (prevProcessCpu == 0)) {
			long total = totalCpuTime[0];
			long process = readProcessCpuTime();
			if ((total >= 0L) && (process >= 0L)) {
				prevTotalCpu = totalCpuTime[0];
				prevProcessCpu = readProcessCpuTime();
				prevIdleCpu = totalCpuTime[1];
			}
		} else {
			long total = totalCpuTime[0];
			long process = readProcessCpuTime();
			long idle = totalCpuTime[1];
			if ((total == -1L) || (process == -1L)) {
				logger.error("get total cpu time error");
				return;
			}
			// Returning when the total has not moved avoids dividing by zero; an unchanged process
			// count also keeps the old appCpu instead of reporting 0.
			if ((process == prevProcessCpu) || (total == prevTotalCpu)) {
				return;
			}
			// Example: prevTotal 1000, prevProcess 50, prevIdle 600 and now total 1200, process
			// 70, idle 700 give appCpu 100*20/200 = 10 and sysCpu 100*(200-100)/200 = 50.
			appCpu = (100.0F * (float) (process - prevProcessCpu) / (float) (total - prevTotalCpu));
			sysCpu = (100.0F * (float) (total - prevTotalCpu - (idle - prevIdleCpu)) / (float) (total - prevTotalCpu));
			prevTotalCpu = total;
			prevProcessCpu = process;
			prevIdleCpu = idle;
		}
	}

	/**
	 * Returns {total, idle} jiffies from the aggregate cpu line of /proc/stat; total is -1 on any
	 * read or parse failure.
	 */
	private long[] readTotalCpuTime() {
		long times[] = new long[2];
		times[0] = -1L;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/stat")), 1000);
			String line = reader.readLine();
			reader.close();
			if ((line != null) && (line.length() > 0)) {
				// The cpu line starts with "cpu" followed by two spaces, so splitting on one space
				// leaves fields[1] empty; fields 2 to 8 are then user, nice, system, idle, iowait,
				// irq and softirq.
				String[] fields = line.split(" ");
				if (fields.length > 8) {
					long idle = Long.parseLong(fields[5]);
					times[0] = Long.parseLong(fields[2])
							+ Long.parseLong(fields[3])
							+ Long.parseLong(fields[4]) + idle
							+ Long.parseLong(fields[6])
							+ Long.parseLong(fields[7])
							+ Long.parseLong(fields[8]);
					times[1] = idle;
				}
			}
		} catch (IOException ex) {
			logger.exception("WiseAPMSDK-DSI", ex);
		} catch (NumberFormatException ex) {
			logger.exception("WiseAPMSDK-DSI", ex);
		}
		return times;
	}

	/**
	 * Returns the sum of utime, stime, cutime and cstime (0-based fields 13 to 16) from
	 * /proc/<pid>/stat, or -1 on failure.
	 */
	private long readProcessCpuTime() {
		long result = -1L;
		try {
			int pid = android.os.Process.myPid();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/" + pid + "/stat")), 1000);
			String line = reader.readLine();
			reader.close();
			if ((line != null) && (line.length() > 0)) {
				String[] fields = line.split(" ");
				if (fields.length > 16) {
					result = Long.parseLong(fields[13])
							+ Long.parseLong(fields[14])
							+ Long.parseLong(fields[15])
							+ Long.parseLong(fields[16]);
				}
			}
		} catch (IOException ex) {
			logger.exception("WiseAPMSDK-DSI", ex);
		} catch (NumberFormatException ex) {
			logger.exception("WiseAPMSDK-DSI", ex);
		}
		return result;
	}

	public final String getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * Takes a fresh memory sample before applying the fallback rules of getAppMemValue.
	 */
	public final float getAppMem() {
		updateMemState();
		return getAppMemValue();
	}

	/**
	 * A non-positive value returns the fixed 45.99. NaN fails that comparison, so it reaches the
	 * second check, which resets appMem to 0 and returns 0.
	 */
	public final float getAppMemValue() {
		if (appMem <= 0.0F) {
			return 45.99F;
		}
		if ((Float.isNaN(appMem)) || (Float.isInfinite(appMem))) {
			appMem = 0.0F;
		}
		return appMem;
	}

	/**
	 * A negative value first triggers a new sample. Then a non-positive value returns 1.1 and a
	 * value above 100 returns 94.99. Positive infinity is caught by the 100 check, so only NaN
	 * reaches the final check, which returns 99.
	 */
	public final float getAppCpuValue() {
		if (appCpu < 0.0F) {
			updateCpuUsage();
		}
		if (appCpu <= 0.0F) {
			return 1.1F;
		}
		if (appCpu > 100.0F) {
			return 94.99F;
		}
		if ((Float.isNaN(appCpu)) || (Float.isInfinite(appCpu))) {
			logger.info("DeviceState APP CPU Infinity OR NaN");
			return 99.0F;
		}
		return appCpu;
	}

	/**
	 * flag is not read; the method always samples again before returning.
	 */
	public final float getAppCpu(boolean flag) {
		updateCpuUsage();
		return getAppCpuValue();
	}

	/**
	 * Uses the same fallback rules as getAppCpuValue, applied to sysCpu.
	 */
	public final float getSysCpu() {
		if (sysCpu < 0.0F) {
			updateCpuUsage();
		}
		if (sysCpu <= 0.0F) {
			return 1.1F;
		}
		if (sysCpu > 100.0F) {
			return 94.99F;
		}
		if ((Float.isInfinite(sysCpu)) || (Float.isNaN(sysCpu))) {
			logger.info("DeviceState APP CPU Infinity OR NaN");
			return 99.0F;
		}
		return sysCpu;
	}

	public final String getSessionId() {
		return sessionId;
	}

	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public final void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public final double getGpsLongitude() {
		return gpsLongitude;
	}

	public final double getGpsLatitude() {
		return gpsLatitude;
	}

	public final int getOrientation() {
		return orientation;
	}

	public final boolean isGpsOpen() {
		return gpsOpen;
	}

	public final boolean isBluetoothOpen() {
		return bluetoothOpen;
	}

	public final boolean isOrientationLocked() {
		return orientationLocked;
	}

	public final float getAvailStorage() {
		return availStorage;
	}

	/**
	 * A non-positive value returns the fixed 95.99.
	 */
	public final float getSysAvailMem() {
		if (sysAvailMem <= 0.0F) {
			return 95.99F;
		}
		return sysAvailMem;
	}

	/**
	 * Clamps into 1..100. Example: -5 returns 1 and 150 returns 100.
	 */
	public final int getAvailableBattery() {
		if (availableBattery < 0) {
			logger.info("availableBattery less 0");
			return 1;
		}
		if (availableBattery > 100) {
			logger.info("availableBattery over 100");
			return 100;
		}
		return availableBattery;
	}

	/**
	 * Reads the GPS provider switch once, then watches the location_providers_allowed secure
	 * setting for changes. It needs contentResolver, which only updateDeviceState sets, so that
	 * method must have run first or no observer is registered.
	 */
	public final void registerLocationObserver() {
		
		locationManager = ((LocationManager) ApmDataSender.getContext()
				.getSystemService(Context.LOCATION_SERVICE));
		if (locationManager == null) {
			logger.error("Unable to retrieve reference to LocationManager. Disabling location listener.");
			return;
		}
		this.gpsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//获取GPS定位是否开启
		// The observer is created before the resolver check, so it exists even when registration
		// is skipped; observerRegistered stays false in that case.
		locationObserver = new GpsSettingObserver(this, null);//注册监听
		if (contentResolver == null) {
			logger.error("Unable to retrieve reference to ContentResolver. Disabling GPS monitor.");
			return;
		}

		contentResolver.registerContentObserver(Settings.Secure
				.getUriFor("location_providers_allowed"), false,
				locationObserver);
		observerRegistered = true;
	}

	/**
	 * Needs the locationManager set by registerLocationObserver. A 0 ms interval and 0 m distance
	 * request every network location update.
	 */
	public final void requestNetworkLocation() {
		if (locationManager == null)
			logger.error("LocationManager null");
		else if (locationManager.isProviderEnabled("network")) {
			locationListener = new LocationUpdater(this);
			locationManager.requestLocationUpdates("network", 0L, 0.0F,locationListener);
		} else {
			gpsLatitude = -1.0D;// 无定位时经纬度为－1
			gpsLongitude = -1.0D;
		}
	}

	/**
	 * Looks up the manager again instead of using the field, and holds the manager's monitor while
	 * removing the listener and clearing the field.
	 */
	public static void stopLocationUpdates(DeviceStateInfo deviceStateInfo) {
		if (deviceStateInfo.locationListener != null) {
			LocationManager locationManager = (LocationManager) ApmDataSender
					.getContext().getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null) {
				deviceStateInfo.logger.error("Unable to retrieve reference to LocationManager. Can't unregister location listener.");
				return;
			}
			synchronized (locationManager) {
				locationManager.removeUpdates(deviceStateInfo.locationListener);
				deviceStateInfo.locationListener = null;
			}
		}
	}

	/**
	 * The flags make repeated calls harmless: a second call finds both flags false and does
	 * nothing.
	 */
	public final void unregisterReceivers() {
		Context context = ApmDataSender.getContext();
		if ((context != null) && (batteryReceiver != null) && (receiverRegistered)) {
			context.unregisterReceiver(batteryReceiver);
			receiverRegistered = false;// 去掉电量接收器
		}
		if ((context != null)&& (locationObserver != null) && (observerRegistered)) {
			contentResolver.unregisterContentObserver(locationObserver);// 去掉位置接收器
			observerRegistered = false;
		}
	}

	/**
	 * Registers for ACTION_BATTERY_CHANGED and sets receiverRegistered so unregisterReceivers will
	 * undo it.
	 */
	public final void registerBatteryReceiver() {
		batteryReceiver = new BatteryReceiver(this);
		ApmDataSender.getContext().registerReceiver(batteryReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		receiverRegistered = true;
	}

	@Override
	public final String toString()
	{
		// orientation is cast to int so it prints as 1 or 2.
		return "DeviceStateInfo { gpsLongitude='" + gpsLongitude + "\', gpsLatitude='" + gpsLatitude +
		     "', appMem='" + this.appMem + "\', appCpu='" + this.appCpu + "', sysAvaiMem='" + this.sysAvailMem +
		     "', sysCpu='" + this.sysCpu + "', avaiStorage='" + availStorage + "', avaiBattery='" +
		    availableBattery + "', orientation='" + (int)orientation + "', isGpsOpen='" +
		    gpsOpen + "', isBTOpen='" + bluetoothOpen + "', isOrienLock='" +
		    orientationLocked + "' }";
	}
	
	
}
