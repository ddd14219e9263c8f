package com.ixreza.net.format;

import android.content.Context;
import android.os.Build;

import com.ixreza.agent.android.IxreZa;
import com.ixreza.action.ActionCollector;
import com.ixreza.config.AgentConfig;
import com.ixreza.log.Log2;
import com.ixreza.netdata.AgentMetrics;

/**
 * NetJNI接口
 */
public class NetJniUtil {
    /**
     * Does nothing unless AgentConfig asks for the library to be loaded. The native call follows
     * loadLibrary because a native method called before its library loads throws
     * UnsatisfiedLinkError.
     */
    public NetJniUtil() {

        // 加载C库
        if (AgentConfig.getInstance().getNeedLoadSo()) {

            if (loadLibrary()) {
                E39D4711BDA0BC511D718F7AFA9CED41();
            }
        }
    }

    /**
     * On API 19 and lower the flag is always passed as false. Any Throwable falls back to the
     * no-argument constructor, which initialises through a separate instance. If that also throws,
     * the SDK is stopped.
     */
    public NetJniUtil(boolean isopen) {
        try {
            // 加载C库
            if (AgentConfig.getInstance().getNeedLoadSo()) {

                if (loadLibrary()) {
                    // API 19 及以下固定传 false
                    if (Build.VERSION.SDK_INT <= 19) {
                        E39D4711BDA0BC511D718F7AFA9CED41(false);
                    } else {
                        E39D4711BDA0BC511D718F7AFA9CED41(isopen);
                    }
                }
            }
        } catch (Throwable e) {
            try {
                new NetJniUtil();
            } catch (Throwable e1) {
                IxreZa.stopSDK();
            }
        }
    }

    /***
     * 加载so
     *
     * @return 加载成功返回 true，失败时停止SDK并返回 false
     */
    public static boolean loadLibrary() {
        // Catches Throwable because a missing or unloadable library raises UnsatisfiedLinkError,
        // which is an Error and not an Exception. nativeLibraryLoaded follows the load result, and stopSDK
        // already runs here, so a false result needs no further stop.
        try {
            System.loadLibrary("317844B0CDB0A832");
            AgentConfig.nativeLibraryLoaded = true;
            return true;
        } catch (Throwable e) {

            AgentConfig.nativeLibraryLoaded = false;
            AgentConfig.defaultLogger.info("Exception occured while loading IxreZaAgent library");
            Log2.getLogger().exception("Exception occured while loading KYAgent library", e);
            IxreZa.stopSDK();
            return false;
        }

    }

    public native void E39D4711BDA0BC511D718F7AFA9CED41();

    public native void E39D4711BDA0BC511D718F7AFA9CED41(boolean enable);

    public native int DB559E062E10D35448AC161EE6542097(Context context) throws Exception;

    public native int DB559E062E10D35448AC161EE6542097(Context context, int returnValue);
    public native int A73B6E14A665E8A0757D352AB7D5CD06();

    /**
     * Each call returns a new IPList bound to this instance.
     */
    public NetJniUtil$IPList generateIPList() {
        return new NetJniUtil$IPList(this);
    }

    /***
     * DNS缓存
     *
     * @param startSec 	开始事件的sec
     * @param startUsec 开始事件的usec
     * @param endSec 	结束事件的sec
     * @param endUsec 	结束事件的usec
     * @param pid 		进程id
     * @param tid 		线程id
     * @param errCode 	错误码
     * @param type 		dns访问类型
     * @param hostname 	地址
     * @param ip 		IP
     * @param errMsg 	错误信息
     * @return boolean
     */
    public boolean OfferDnsMsg(int startSec, int startUsec, int endSec,
                               int endUsec, int pid, int tid, int errCode, int type,
                               String hostname, String ip, String errMsg) {

        // Returns false while the collector is disabled, before any DnsEventData is built.
        if (ActionCollector.isDisabled()) {
            return false;
        }

        return this.OfferDnsMsg(new DnsEventData(startSec, startUsec, endSec,
                endUsec, pid, tid, errCode, type, hostname, ip,errMsg));
    }

    /**
     * @param startSec    开始事件的sec
     * @param startUsec   开始事件的usec
     * @param endSec      结束事件的sec
     * @param endUsec     结束事件的usec
     * @param pid         进程id
     * @param tid         线程id
     * @param socketId    Socket的id
     * @param errCode     错误码
     * @param type        类型
     * @param remoteIp    远程IP
     * @param remotePort  远程Port
     * @param localIp     本地IP
     * @param localPort   本地端口
     * @param content     数据内容
     * @return boolean
     */
    public boolean OfferSocketMsg(int startSec, int startUsec, int endSec,
                                  int endUsec, int pid, int tid, int socketId, int errCode, int type,
                                  String remoteIp, int remotePort, int localIp, int localPort,
                                  byte[] content) {
        // Checking first also skips the copy of content made by the SocketEventData constructor.
        if (ActionCollector.isDisabled()) {
            return false;
        }
        return this.OfferSocketMsg(new SocketEventData(startSec, startUsec,
                endSec, endUsec, pid, tid, socketId, errCode, type, remoteIp,
                remotePort, localIp, localPort, content));

    }

    /**
     * These overloads do not check ActionCollector.isDisabled. The result is whatever AgentMetrics
     * reports for the add.
     */
    public boolean OfferDnsMsg(DnsEventData dnsmsg) {
        return dnsReadyEvent(dnsmsg);
    }

    public boolean OfferSocketMsg(SocketEventData socketmsg) {
        return dataReadyEvent(socketmsg);
    }

    public void clearDnsMsg() {
        AgentMetrics.clearDnsEvents();
    }

    public void clearSocketMsg() {
        AgentMetrics.clearSocketEvents();
    }

    public boolean dataReadyEvent(SocketEventData socketdata) {
        return AgentMetrics.addSocketEvent(socketdata);
    }

    public boolean dnsReadyEvent(DnsEventData dnsdata) {
        return AgentMetrics.addDnsEvent(dnsdata);
    }

    public native String getSoVersion();

    public native String getDNSCNAME(String host);

}
