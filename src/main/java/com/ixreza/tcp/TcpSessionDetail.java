package com.ixreza.tcp;

import com.ixreza.trace.TraceBase;

import java.nio.charset.Charset;

/**
 * One TCP (or SSL) connection as the native socket events describe it (trace type 2). Times are in
 * microseconds on the events' clock; startTime is the offset from the handler's first event.
 * <p>
 * States: 1 connecting, 2 connected, 3 request sent (waiting for the response), 4 response
 * received. Status is 0 while nothing went wrong, else an error code (652 cancelled: closed while
 * connecting, 653 closed while waiting for the response).
 */
public final class TcpSessionDetail extends TraceBase {
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_REQUEST_SENT = 3;
    public static final int STATE_RESPONDED = 4;

    private static final Charset ASCII = Charset.forName("US-ASCII");

    public int socketId;
    public int localIp;
    public int localPort;
    public String remoteIp;
    public int remotePort;
    public int pid;
    public boolean background;

    public int state = STATE_CONNECTING;
    public int status;
    public int errCode;
    public boolean closed;
    /**
     * 3 SSL, 4 SSL write, 5 socket (session opened by a send), 0 plain TCP connect.
     */
    public short protocol;
    public boolean sslFlag;

    public long connectEnd;
    public int connectTime;
    public long handshakeEnd;
    public int handshakeTime;
    public int timeCost;

    public long requestStart;
    public long lastSendEnd;
    public long firstRecvStart;
    public long lastRecvEnd;
    public long lastActivity;
    public long closeTime;
    /**
     * 1 closed by this side, 2 by the peer.
     */
    public int closedBy;

    public int errorRecordCode;
    public int errorRecordCost;
    public int errorRecordTid;

    /**
     * What the HTTP parser read from the plain content: request method, host and path, response
     * status.
     */
    public String method;
    public String host;
    public String path;
    public int httpStatus;

    public TcpSessionDetail(int socketId, long timestamp, long startTime, int duration, int localIp, int localPort, String remoteIp, int remotePort) {
        super((short) 2, timestamp, startTime, duration);
        this.socketId = socketId;
        this.localIp = localIp;
        this.localPort = localPort;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.lastActivity = timestamp + (duration > 0 ? duration : 0);
    }

    public boolean isClosed() {
        return closed;
    }

    public void markClosed() {
        closed = true;
    }

    /**
     * True once the SSL handshake of the connection has ended: its plain data then comes through the
     * SSL read and write events, not the socket ones.
     */
    public boolean isComplete() {
        return sslFlag && handshakeEnd > 0;
    }

    /**
     * The connect ended at ts; a non-zero error code becomes the status.
     */
    public void finish(long ts, int errCode) {
        connectEnd = ts;
        connectTime = (int) (ts - timestamp);
        setDuration(ts - timestamp);
        touch(ts);
        if (errCode != 0) {
            status = errCode;
            this.errCode = errCode;
        }
        if (state < STATE_CONNECTED) {
            state = STATE_CONNECTED;
        }
    }

    public void setConnectEnd(long ts, int errCode) {
        finish(ts, errCode);
    }

    public void setSslConnectEnd(long ts, int errCode) {
        finish(ts, errCode);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getState() {
        return state;
    }

    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }

    public void setCostTime(int costTime) {
        setTimeCost(costTime);
    }

    public String getRemoteIP() {
        return remoteIp;
    }

    public void setRemoteIP(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public void addSendRecord(int tid, long start, long end, byte[] content) {
        if (requestStart == 0) {
            requestStart = start;
        }
        lastSendEnd = end;
        touch(end);
        if (state < STATE_REQUEST_SENT) {
            state = STATE_REQUEST_SENT;
        }
        if (content != null) {
            bytesSent += content.length;
            parseRequest(content);
        }
    }

    public void addRecvRecord(int tid, long start, long end, byte[] content) {
        if (firstRecvStart == 0) {
            firstRecvStart = start;
        }
        lastRecvEnd = end;
        touch(end);
        state = STATE_RESPONDED;
        if (content != null) {
            bytesReceived += content.length;
            parseResponse(content);
        }
    }

    public void closeClient(int tid, int code, long time) {
        close(1, code, time);
    }

    public void closeServer(int tid, int code, long time) {
        close(2, code, time);
    }

    private void close(int by, int code, long time) {
        closed = true;
        closedBy = by;
        closeTime = time;
        touch(time);
        if (time > timestamp) {
            setDuration(time - timestamp);
        }
    }

    public int getContentSize() {
        return bytesSent + bytesReceived;
    }

    public void setErrorRecord(int cost, int errCode, byte[] content, int tid) {
        errorRecordCost = cost;
        errorRecordCode = errCode;
        errorRecordTid = tid;
    }

    public void setSslFlag(boolean sslFlag) {
        this.sslFlag = sslFlag;
    }

    public void setSocketId(int socketId) {
        this.socketId = socketId;
    }

    public int getSocketId() {
        return socketId;
    }

    /**
     * The handshake ran from start to end; an error becomes the status.
     */
    public void setSslHandshake(long start, long end, int err) {
        sslFlag = true;
        handshakeEnd = end;
        if (handshakeTime == 0) {
            handshakeTime = (int) (end - start);
        }
        touch(end);
        if (err != 0) {
            status = err;
            errCode = err;
        }
    }

    public int getHandshakeTime() {
        return handshakeTime;
    }

    public void setHandshakeTime(int handshakeTime) {
        this.handshakeTime = handshakeTime;
    }

    public void setProtocol(short protocol) {
        this.protocol = protocol;
    }

    public short getProtocol() {
        return protocol;
    }

    /**
     * Starts the HTTP parsing anew: what was read before (the encrypted bytes of an SSL connection)
     * is forgotten.
     */
    public void initParser() {
        method = null;
        host = null;
        path = null;
        httpStatus = 0;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public int getLocalPort() {
        return localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    /**
     * The request's url as the HTTP content names it, or null when no request line was read.
     */
    public String getUrl() {
        if (path == null) {
            return null;
        }
        String authority = host != null ? host : remoteIp + (remotePort == 80 || remotePort == 443 ? "" : ":" + remotePort);
        return (sslFlag ? "https://" : "http://") + authority + path;
    }

    private void touch(long time) {
        if (time > lastActivity) {
            lastActivity = time;
        }
    }

    // The first request line and its Host header: "GET /path HTTP/1.1\r\nHost: x\r\n".
    private void parseRequest(byte[] content) {
        if (path != null) {
            return;
        }
        String text = new String(content, 0, Math.min(content.length, 2048), ASCII);
        int lineEnd = text.indexOf("\r\n");
        if (lineEnd < 0) {
            return;
        }
        String[] parts = text.substring(0, lineEnd).split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            return;
        }
        method = parts[0];
        path = parts[1];
        for (String line : text.substring(lineEnd + 2).split("\r\n")) {
            if (line.length() == 0) {
                break;
            }
            if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                host = line.substring(5).trim();
            }
        }
    }

    // The status of the first response line: "HTTP/1.1 200 OK".
    private void parseResponse(byte[] content) {
        if (httpStatus != 0 || path == null) {
            return;
        }
        String text = new String(content, 0, Math.min(content.length, 64), ASCII);
        if (!text.startsWith("HTTP/")) {
            return;
        }
        String[] parts = text.split(" ");
        if (parts.length > 1) {
            try {
                httpStatus = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
                httpStatus = 0;
            }
        }
    }
}
