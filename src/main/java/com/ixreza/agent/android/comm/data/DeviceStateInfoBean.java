package com.ixreza.agent.android.comm.data;

import com.google.gson.annotations.SerializedName;

/**
 * The values of com.ixreza.device.DeviceStateInfo at one moment, without its system services, so
 * that Gson can write it into crash and interact records.
 */
public class DeviceStateInfoBean {
    @SerializedName("lo")
    public double mGpsLongitude;
    @SerializedName("la")
    public double mGpsLatitude;
    @SerializedName("amm")
    public float mAppMem; // MB
    @SerializedName("ac")
    public float mAppCpu; // %
    @SerializedName("sam")
    public float mSysAvailMem; // MB
    @SerializedName("sc")
    public float mSysCpu; // %
    @SerializedName("avs")
    public float mAvailStorage; // MB
    @SerializedName("ab")
    public int mAvailableBattery;
    @SerializedName("o")
    public byte mOrientation; // 1 portrait, 2 landscape
    @SerializedName("go")
    public boolean mGpsOpen;
    @SerializedName("bo")
    public boolean mBluetoothOpen;
    @SerializedName("ol")
    public boolean mOrientationLocked;

    public DeviceStateInfoBean() {
    }
}
