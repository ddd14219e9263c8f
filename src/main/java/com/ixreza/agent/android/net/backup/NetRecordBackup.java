/*
 * Collects DNS and socket events as records in memory and appends them as one JSON document to a
 * file. addDnsEvent and addSocketEvent copy each incoming event's fields into a PB bean, wrap it
 * in a NetRecordBean tagged with its kind, and append it to records. saveToFile copies records
 * into backupResult, serializes it through GsonHelper, and appends the text to the file. It then
 * replaces records and backupResult with fresh empty ones. All three methods synchronize on the
 * same instance, so recording and saving never interleave.
 */
package com.ixreza.agent.android.net.backup;

import android.text.TextUtils;

import app.net.backup.NetBackupHolder;
import com.ixreza.agent.android.util.CommonUtils;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.net.format.DnsEventData;
import com.ixreza.net.format.SocketEventData;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetRecordBackup {
    public static boolean enabled;
    /**
     * Used as the JSON root on each save: its record array is overwritten from the list just
     * before serializing, and a new bean replaces it after every save.
     */
    public NetResultBackupBean backupResult = new NetResultBackupBean();
    /**
     * Synchronized list; the add methods also hold this object's lock, so an event added during
     * saveToFile waits for the new list instead of landing in the one being written and dropped.
     */
    public List<NetRecordBean> records = Collections.synchronizedList(new ArrayList<NetRecordBean>());

    /**
     * Delegates to NetBackupHolder, and whether repeated calls return the same object is decided
     * there; the add and save methods share pending records only when callers reach one instance.
     */
    public static NetRecordBackup getInstance() {
        return NetBackupHolder.getBackupUtils();
    }

    public final synchronized void addDnsEvent(DnsEventData dnsEvent) {
        NetRecordBean record = new NetRecordBean();
        // Type 0 marks a DNS record, so readers take mDnsMsg and mSocketMsg stays null.
        record.setmType(0);
        PB_DnsEventDataBean dnsEventBean = new PB_DnsEventDataBean();
        dnsEventBean.setmStartSec(dnsEvent.getStart_sec());
        dnsEventBean.setmStartUsec(dnsEvent.getStart_usec());
        dnsEventBean.setmEndSec(dnsEvent.getEnd_sec());
        dnsEventBean.setmEndUsec(dnsEvent.getEnd_usec());
        dnsEventBean.setmErrCode(dnsEvent.getErrCode());
        String errMsg = dnsEvent.getErrMsg();
        // A null error message is stored as an empty string, so this field always holds a string
        // in records made here.
        dnsEventBean.setmErrMsg(errMsg == null ? "" : errMsg);
        dnsEventBean.setmHostname(dnsEvent.getHostname());
        dnsEventBean.setmIp(dnsEvent.getIp());
        dnsEventBean.setmPid(dnsEvent.getPid());
        dnsEventBean.setmTid(dnsEvent.getTid());
        dnsEventBean.setmType(dnsEvent.getType());
        record.setmDnsMsg(dnsEventBean);
        records.add(record);
    }

    public final synchronized void addSocketEvent(SocketEventData socketEvent) {
        NetRecordBean record = new NetRecordBean();
        // Type 1 marks a socket record, so only mSocketMsg is set and mDnsMsg stays null.
        record.setmType(1);
        PB_SocketEventDataBean socketEventBean = new PB_SocketEventDataBean();
        socketEventBean.setmStartSec(socketEvent.getStart_sec());
        socketEventBean.setmStartUsec(socketEvent.getStart_usec());
        socketEventBean.setmEndSec(socketEvent.getEnd_sec());
        socketEventBean.setmEndUsec(socketEvent.getEnd_usec());
        socketEventBean.setmErrCode(socketEvent.getErrCode());
        socketEventBean.setmPid(socketEvent.getPid());
        socketEventBean.setmTid(socketEvent.getTid());
        socketEventBean.setmType(socketEvent.getType());
        byte[] contentBytes = socketEvent.getContent();
        // Null content becomes an empty array, so records made here never carry a null payload.
        socketEventBean.setmContent(contentBytes == null ? new byte[0] : contentBytes);
        socketEventBean.setmLocalIP(socketEvent.getLocalIP());
        socketEventBean.setmLocalPort(socketEvent.getLocalPort());
        socketEventBean.setmRemoteIp(socketEvent.getRemoteIP());
        socketEventBean.setmRemotePort(socketEvent.getRemotePort());
        socketEventBean.setmS(socketEvent.getSocketId());
        record.setmSocketMsg(socketEventBean);
        records.add(record);
    }

    public final synchronized void saveToFile(String filePath) {
        // An empty or null path returns before the try block, so the file is untouched and the
        // pending records are kept for a later call.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File recordFile = new File(filePath);
        FileWriter fileWriter = null;
        try {
            if (!recordFile.exists()) {
                recordFile.createNewFile();
            }
            // Opened in append mode: each save adds a separate JSON document after any earlier
            // text, so after two saves the file holds two concatenated objects rather than one.
            fileWriter = new FileWriter(recordFile, true);
            // With no records nothing is written, but the finally block still runs and resets the
            // list and the result.
            if (records.size() <= 0) {
                fileWriter.close();
                return;
            }
            // The array is sized from the list while this lock is held, and neither add method can
            // run meanwhile, so the copy holds exactly the records pending at this moment.
            NetRecordBean[] recordArray = new NetRecordBean[records.size()];
            records.toArray(recordArray);
            backupResult.setmRecords(recordArray);
            GsonHelper.getInstance();
            fileWriter.write(GsonHelper.toJson(backupResult));
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            // Failures to create, open or write the file are only printed and not rethrown, so
            // callers cannot tell that a save failed.
            e.printStackTrace();
        } finally {
            // Closed here too when writing threw; closing twice does nothing.
            CommonUtils.closeQuietly(fileWriter);
            // the pending records are dropped whether or not writing succeeded
            backupResult = null;
            records = Collections.synchronizedList(new ArrayList<NetRecordBean>());
            // A new result bean means the next save starts without the previous record array.
            backupResult = new NetResultBackupBean();
        }
    }

}
