/*
 * Holds one DNS lookup record: start and end times split into whole seconds and microseconds, the
 * process and thread ids, an error code and message, a lookup type, the hostname and the IP.
 * NetJniUtil builds one from its OfferDnsMsg arguments and hands it to AgentMetrics. It is a plain
 * mutable holder with public fields, and its underscore-named accessors read and write the
 * camel-case fields.
 */
package com.ixreza.net.format;

/**
 * DNS事件类
 */
public class DnsEventData {
    //开始事件的sec
    public int startSec;//
    //开始事件的usec
    public int startUsec;//
    //结束事件的sec
    public int endSec;//
    //结束事件的usec
    public int endUsec;//
    //进程id
    public int pid;//
    //线程id
    public int tid;//
    //错误码
    public int errCode;

    //dns访问类型
    public int type;

    //地址
    public String hostname;
    //IP
    public String ip;
    //错误信息
    public String errMsg;

    /**
     * Defaults to false and is not set by either constructor. It changes only through
     * setBackground or direct assignment.
     */
    public boolean background;

    public DnsEventData() {

    }

    /**
     * Arguments follow the field order, except that background is absent and errMsg comes last.
     */
    public DnsEventData(int startSec, int startUsec, int endSec, int endUsec,
                        int pid, int tid, int errCode, int type, String hostname, String ip,String errMsg) {
        super();
        this.startSec = startSec;
        this.startUsec = startUsec;
        this.endSec = endSec;
        this.endUsec = endUsec;
        this.pid = pid;
        this.tid = tid;
        this.errCode = errCode;
        this.type = type;
        this.hostname = hostname;
        this.ip = ip;
        this.errMsg=errMsg;
    }



    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public int getEnd_sec() {
        return endSec;
    }
    public void setEnd_sec(int end_sec) {
        this.endSec = end_sec;
    }
    public int getEnd_usec() {
        return endUsec;
    }
    public void setEnd_usec(int end_usec) {
        this.endUsec = end_usec;
    }
    public int getErrCode() {
        return errCode;
    }
    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
    public String getErrMsg() {
        return errMsg;
    }
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
    public String getHostname() {
        return hostname;
    }
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public int getPid() {
        return pid;
    }
    public void setPid(int pid) {
        this.pid = pid;
    }
    public int getStart_sec() {
        return startSec;
    }
    public void setStart_sec(int start_sec) {
        this.startSec = start_sec;
    }
    public int getStart_usec() {
        return startUsec;
    }
    public void setStart_usec(int start_usec) {
        this.startUsec = start_usec;
    }
    public int getTid() {
        return tid;
    }
    public void setTid(int tid) {
        this.tid = tid;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {

        return "dns---ip: "+ip +
        "start_sec: " +
                startSec +
                "start_usec: " +
                startUsec +
                "end_sec: " +
                endSec +
                "-end_usec: " +
                endUsec + "-hostname: "+ hostname +
                "-pid: " +
                pid +
                "-tid: " +
                tid +
                "-type: " +
                type +
                "-errCode: "+errCode+
                "-errMsg: "+errMsg;
    }

}
