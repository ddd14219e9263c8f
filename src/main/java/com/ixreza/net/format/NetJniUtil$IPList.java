package com.ixreza.net.format;

/**
 * The IP list object the native library asks for through NetJniUtil.generateIPList (called only
 * from native code).
 */
public class NetJniUtil$IPList {
    public final NetJniUtil owner;

    public NetJniUtil$IPList(NetJniUtil owner) {
        this.owner = owner;
    }
}
