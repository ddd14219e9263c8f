/*
 * Sends stored crash logs without a live config: it needs saved upload addresses, reuses the saved
 * header or builds one, wraps the logs in one upload entry and compacts the JSON. Each address
 * gets the payload on its own SendThread until one answers 19 or 80, which clears CrashStore;
 * otherwise the crashes stay stored.
 */
package com.ixreza.agent.android.comm.upload;

import android.content.Context;

import com.ixreza.activity.ActivityHandler;
import com.ixreza.agent.android.Agent;
import com.ixreza.agent.android.comm.data.CrashLogBean;
import com.ixreza.agent.android.comm.transfer.SDKProtoHeaderBean;
import com.ixreza.agent.android.comm.transfer.SDKRequestBean;
import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;
import com.ixreza.agent.android.util.ApmDataSender;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.config.AgentConfig;
import com.ixreza.crash.CrashStore;
import com.ixreza.log.Logger;

import d.f.agent.upload.SendThread;

import java.util.List;
import java.util.Set;

/**
 * Uploads the stored crashes when the crash safe guard stops the agent before any config: with the
 * header saved under CrashRequestHead/crashHead, and the upload addresses and key saved under
 * configuration/uploadUrl ("ip:port/path") and configuration/uploadKey by the last run that had a
 * config; with no saved key, the application token.
 */
public final class CrashUploader {
    public Context context;
    public Logger logger;

    public CrashUploader(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public final void upload(List<CrashLogBean> crashLogs) {
        // getStringSet yields null when the key was never saved; addresses are tried in the set's
        // iteration order, which this code does not fix.
        Set<String> addresses = context.getSharedPreferences("configuration", Context.MODE_PRIVATE).getStringSet("uploadUrl", null);
        if (addresses == null || addresses.isEmpty()) {
            logger.warn("no saved upload address, crash upload skipped");
            return;
        }
        String headerJson = ActivityHandler.getSharedPreferenceString(context, "CrashRequestHead", "crashHead");
        SDKProtoHeaderBean header = headerJson == null || headerJson.length() == 0
                ? null : GsonHelper.fromJson(headerJson, SDKProtoHeaderBean.class);
        // A rebuilt header carries only the token and agent version; device IP stays 0 and device
        // info null.
        if (header == null) {
            header = new SDKProtoHeaderBean();
            header.mApplicationToken = AgentConfig.getInstance().getToken();
            header.mSdkVersion = Agent.getAgentVersion();
        }
        UploadDataRequestBean.DataBean data = new UploadDataRequestBean.DataBean();
        data.mCollectTime = System.currentTimeMillis();
        data.mCrashLogs.addAll(crashLogs);
        SDKRequestBean request = new SDKRequestBean();
        request.mSdkProtoHeader = header;
        request.mUploadDataRequest = new UploadDataRequestBean();
        request.mUploadDataRequest.mData.add(data);
        String payload = ApmDataSender.regroupUploadData(ActivityHandler.compactUploadData(GsonHelper.toJson(request)));
        if (payload == null) {
            return;
        }
        String scheme = AgentConfig.getInstance().httpUrlFlag.get() ? "http://" : "https://";
        String key = context.getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("uploadKey", header.mApplicationToken);
        for (String address : addresses) {
            String url = ActivityHandler.replaceIpInUrl(scheme + address, AgentConfig.getInstance().getConfigMap())
                    + "?key=" + key;
            UploadSender sender = new UploadSender(url);
            SendThread thread = new SendThread(sender, payload);
            thread.start();
            try {
                // Connect and read each get timeoutMs, so waiting twice that covers both; with
                // 10000 ms the wait ends after at most 20 s. The thread may still run afterwards,
                // and any other code, including -1, moves on to the next address.
                thread.join(AgentConfig.getInstance().getTimeoutMs() * 2L);
            } catch (InterruptedException e) {
                // An interrupt abandons the remaining addresses and leaves the crashes stored.
                return;
            }
            if (sender.responseCode == 19 || sender.responseCode == 80) {
                logger.info("crash upload accepted by " + url);
                CrashStore.getInstance().clearAllCrashes();
                return;
            }
        }
    }
}
