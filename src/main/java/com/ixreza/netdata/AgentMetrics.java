package com.ixreza.netdata;

import android.os.SystemClock;

import com.ixreza.agent.android.comm.data.NetResultBean;
import com.ixreza.agent.android.net.backup.NetRecordBackup;
import com.ixreza.config.AgentConfig;
import com.ixreza.config.AgentController;
import com.ixreza.config.MonitorBase;
import com.ixreza.http.NetworkTrace;
import com.ixreza.net.format.DnsEventData;
import com.ixreza.net.format.NetJniUtil;
import com.ixreza.net.format.SocketEventData;
import com.ixreza.state.ForegroundState;
import com.ixreza.tcp.TcpSessionDetail;
import com.ixreza.trace.TraceBase;

import java.util.ArrayList;
import java.util.List;

import app.meta.MetaProcessorHolder;
import app.state.AppStateMonitor;

/**
 * The native network module: loads the net library (NetJniUtil), whose DNS and socket events come
 * back through addDnsEvent/addSocketEvent to the NetDataHandler, and turns the handler's sessions
 * into the upload's net results.
 */
public final class AgentMetrics extends MonitorBase {
    /**
     * A session with no event for this long (µs) is reported as it stands.
     */
    public static final long SESSION_TIMEOUT_US = 60 * 1000000L;
    /**
     * DNS results are kept this long (µs) for the sessions that follow them.
     */
    public static final long DNS_KEEP_US = 5 * 60 * 1000000L;

    public NetJniUtil netJni;

    public AgentMetrics(AgentController controller) {
        super(controller);
    }

    public final void start() {
        netJni = new NetJniUtil();
        running = MetaProcessorHolder.getInstance().startHandler();
    }

    public final void stop() {
        running = false;
        MetaProcessorHolder.getInstance().stopHandler();
        saveBackup();
    }

    /**
     * Started, with the native library loaded.
     */
    public final boolean isReady() {
        return running && AgentConfig.nativeLibraryLoaded;
    }

    public final boolean isEnabled() {
        return running;
    }

    public static void clearDnsEvents() {
        MetaProcessorHolder.getInstance().clearDnsMessages();
    }

    public static void clearSocketEvents() {
        MetaProcessorHolder.getInstance().clearSocketMessages();
    }

    public static boolean addSocketEvent(SocketEventData data) {
        data.setBackground(isBackground());
        return MetaProcessorHolder.getInstance().postSocketEvent(data);
    }

    public static boolean addDnsEvent(DnsEventData data) {
        data.setBackground(isBackground());
        return MetaProcessorHolder.getInstance().postDnsEvent(data);
    }

    private static boolean isBackground() {
        return AppStateMonitor.getForegroundState(AppStateMonitor.getInstance()) != ForegroundState.IN_FOREGROUND;
    }

    /**
     * With save_netResult, the buffered events go to the backup file.
     */
    public final void saveBackup() {
        AgentConfig config = AgentConfig.getInstance();
        if (config.saveNetResultEnabled.get()) {
            NetRecordBackup.getInstance().saveToFile(config.getNetResultBackupPath());
        }
    }

    /**
     * Takes the finished sessions (closed, or idle for SESSION_TIMEOUT_US) out of the handler and
     * returns their net results; a session's url and DNS time come from the latest DNS result for
     * its remote address. Failed DNS lookups are results of their own. DNS results older than
     * DNS_KEEP_US are dropped.
     */
    public final List<NetResultBean> collectNetResults() {
        List<NetResultBean> results = new ArrayList<NetResultBean>();
        NetDataHandler handler = MetaProcessorHolder.getInstance();
        List<TraceBase> sessions = handler.getSessions();
        long now = SystemClock.uptimeMillis() * 1000L;
        synchronized (sessions) {
            for (TraceBase trace : sessions) {
                if (trace.getType() == 2) {
                    TcpSessionDetail sess = (TcpSessionDetail) trace;
                    if (sess.isClosed() || now - sess.getLastActivity() > SESSION_TIMEOUT_US) {
                        results.add(toNetResult(sess, findDns(sessions, sess)));
                        sessions.remove(trace);
                    }
                } else if (trace.getType() == 1) {
                    NetworkTrace dns = (NetworkTrace) trace;
                    if (dns.getBytesSent() != 0) {
                        results.add(toNetResult(dns));
                        sessions.remove(trace);
                    } else if (now - dns.getTimestamp() > DNS_KEEP_US) {
                        sessions.remove(trace);
                    }
                }
            }
        }
        saveBackup();
        return results;
    }

    private static NetworkTrace findDns(List<TraceBase> sessions, TcpSessionDetail sess) {
        NetworkTrace found = null;
        for (TraceBase trace : sessions) {
            if (trace.getType() != 1) {
                continue;
            }
            NetworkTrace dns = (NetworkTrace) trace;
            if (dns.getDomain() != null && dns.getDomain().equals(sess.getRemoteIP())
                    && dns.getTimestamp() <= sess.getTimestamp()
                    && (found == null || dns.getTimestamp() > found.getTimestamp())) {
                found = dns;
            }
        }
        return found;
    }

    private static NetResultBean toNetResult(TcpSessionDetail sess, NetworkTrace dns) {
        NetResultBean bean = new NetResultBean();
        String url = sess.getUrl();
        if (url == null) {
            url = dns != null ? dns.getUrl() : sess.getRemoteIP();
        }
        bean.mUrl = url;
        bean.mIp = sess.getRemoteIP();
        bean.mPort = sess.getRemotePort();
        bean.mStartTimeUs = sess.getStartTime();
        bean.mDnsTime = dns != null ? (int) dns.getDuration() : 0;
        bean.mConnectTime = sess.connectTime;
        bean.mSslTime = sess.getHandshakeTime();
        if (sess.firstRecvStart > 0 && sess.lastSendEnd > 0) {
            bean.mFirstPacketTime = (int) (sess.firstRecvStart - sess.lastSendEnd);
        }
        if (sess.lastRecvEnd > 0 && sess.requestStart > 0) {
            bean.mResponseTime = (int) (sess.lastRecvEnd - sess.requestStart);
        }
        bean.mUploadSize = sess.getBytesSent();
        bean.mDownloadSize = sess.getBytesReceived();
        bean.mErrorCode = sess.getStatus();
        return bean;
    }

    private static NetResultBean toNetResult(NetworkTrace dns) {
        NetResultBean bean = new NetResultBean();
        bean.mUrl = dns.getUrl();
        bean.mIp = dns.getDomain();
        bean.mStartTimeUs = dns.getStartTime();
        bean.mDnsTime = (int) dns.getDuration();
        bean.mErrorCode = dns.getBytesSent();
        return bean;
    }
}
