/*
 * Turns socket and DNS events into trace records kept in one shared list, with one
 * TcpSessionDetail per connection. postSocketEvent and postDnsEvent queue events as message codes
 * 1 and 0 on a handler bound to a looper thread that startHandler starts. handleSocketEvent and
 * handleDnsEvent process the events and drop any that fail. Socket events are routed by a numeric
 * type to lookups that scan the list from newest to oldest by local port, socket id, remote port
 * or process id. createSession either appends a new session or turns an existing one into an SSL
 * session. DNS events are appended as NetworkTrace entries and can move firstEventTime earlier;
 * all timestamps are microseconds built as sec * 1000000 + usec.
 */
package com.ixreza.netdata;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixreza.tcp.TcpSessionDetail;
import com.ixreza.agent.android.net.backup.NetRecordBackup;
import com.ixreza.agent.android.util.KyLooperThread;
import com.ixreza.agent.android.util.LooperThread;
import com.ixreza.config.AgentConfig;
import com.ixreza.http.NetworkTrace;
import com.ixreza.log.Log2;
import com.ixreza.log.Logger;
import com.ixreza.net.format.DnsEventData;
import com.ixreza.net.format.SocketEventData;
import com.ixreza.trace.TraceBase;
import com.ixreza.trace.TraceUtils;

import app.meta.MetaEventHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * TCP会话及DNS事件处理器
 *
 */
public class NetDataHandler {
    /**
     * Shared agent logger, used for info and exception output; the static logDebug method writes
     * to standard output instead.
     */
    public Logger logger;
    /**
     * Holds both TcpSessionDetail records and DNS NetworkTrace records in the order they were
     * added. Every lookup walks the list from the end, so the newest matching session wins.
     * getSessions hands out this same list.
     */
    public List<TraceBase> sessions;
    
    /**
     * Created by startHandler on handlerThread's looper. stopHandler does not clear it, so the
     * post methods also check the thread field.
     */
    public Handler handler;
    /**
     * Cleared by stopHandler after a successful quit, which makes startHandler build a new thread
     * object on its next call.
     */
    public LooperThread handlerThread;
    /**
     * Microsecond baseline for session index values. startHandler sets it from the agent's start
     * uptime, and handleDnsEvent sets it when it is zero or lowers it to an earlier DNS start
     * time.
     */
    public long firstEventTime;
    /**
     * Wall-clock start in microseconds; in this class it is only read through getStartTime.
     */
    public long startTime;
    
    /**
     * Builds the looper thread without starting it; startHandler starts it and creates the
     * handler.
     */
    public NetDataHandler() {
        logger = Log2.getLogger();
        sessions = new CopyOnWriteArrayList<>();
        handlerThread = new KyLooperThread("NetDataHandler");
    }

    //与无参构造相同
    public NetDataHandler(byte flag) {
        this();
    }

    /**
     * 启动工作线程
     * @return true-启动成功
     */
    public final boolean startHandler() {
        //时间基准
        firstEventTime = AgentConfig.getInstance().getStartUptimeMs() * 1000L;
        // Both baselines are in microseconds, the same unit as event times.
        startTime = System.currentTimeMillis() * 1000;
        // After stopHandler has cleared the field, a new thread object is built here.
        if (handlerThread == null)
            handlerThread = new KyLooperThread("NetDataHandler"); 
        
        // A failed start is only logged. The method still goes on to the liveness check and still
        // returns true.
        try {
            handlerThread.start();
            if (AgentConfig.getInstance().debugEnabled.get())
                logger.info("Net started successed!");
        } catch (Throwable t) {
            logger.exception("NetDataHandler startHandler", t);
        }
       
        // This second start is outside the try, so an exception thrown here leaves startHandler to
        // its caller.
        if (!handlerThread.isAlive()) {
            //第二次启动
            handlerThread.start();
        } 
       
        // Messages posted with code 1 (socket) and code 0 (DNS) arrive on this looper;
        // MetaEventHandler, given this instance, decides how they are handled.
        handler = new MetaEventHandler(this, handlerThread.getLooper());
        return true;
    }
    
    /**
     * 停止处理器线程
     */
    public final void stopHandler() {
        // Only a successful quitLooper clears handlerThread. The handler stays non-null, but
        // postSocketEvent and postDnsEvent then return false because the thread field is null.
        if (handler == null || handlerThread == null || !handlerThread.quitLooper())
            return;
        
        handlerThread = null;
    }
    
    /**
     * Drops socket messages still waiting in the queue (code 1, as used by postSocketEvent); a
     * message already being handled is not affected.
     */
    public final void clearSocketMessages() {
        //清掉所有的Socket消息
        if (this.handler != null)
            this.handler.removeMessages(1);
    }
    
    /**
     * Same as clearSocketMessages, but for DNS messages with code 0 from postDnsEvent.
     */
    public final void clearDnsMessages() {
        //清除所有DNS消息
        if (this.handler != null)
            this.handler.removeMessages(0);
    }
    
    /**
     * Returns the live list, not a copy, so callers see later additions and share the list with
     * the lookups.
     */
    public final List<TraceBase> getSessions() {
        return this.sessions;
    }
    
    public final long getFirstEventTime() {
        return this.firstEventTime;
    }
    
    public final long getStartTime() {
        return this.startTime;
    }
    
    //处理SSL握手计时回调
    private TcpSessionDetail getSslSessionDetail(SocketEventData data) {
        //根据ID获取SSLSocket
        TcpSessionDetail sess = findSslSessionByIds(data.getSocketId(), data.getLocalPort(), data.getRemotePort(), false); 
        // The lookup includes closed sessions and needs a complete session with the same socket id
        // and local port. A closed match gives null rather than a new session. With no match at
        // all, createSession runs; for SSL types it reuses an open session on the same local port
        // instead of adding one.
        if (sess == null)
            sess = createSession(data);
        else if (sess.isClosed())
            sess = null;
        
        return sess;
    }
        
    //处理TCP_CONNECT_END事件
    private void handleTcpConnectEnd(SocketEventData data) {
        //请求返回
        int sourcePort = data.getLocalPort();
        int clientSocketId = data.getSocketId();
        // Null means the newest matching session is closed, or no session exists and createSession
        // built none for this event type.
        TcpSessionDetail sess = getTcpSessionDetail(data);
            
        if (sess == null) {
            logDebug("Socket TcpConnectEnd, give up! socketId:" + clientSocketId + ",localPort:" + sourcePort);
            return;
        }

        int errId = data.getErrCode();
        // End time in microseconds, e.g. end_sec 5 and end_usec 250000 give 5250000.
        long ts = (data.getEnd_sec() * 1000000L + data.getEnd_usec());
        String address = data.getRemoteIP();
        // finish records the end time and error before the status is adjusted below.
        sess.finish(ts, errId);
        // An empty remote address with no error marks the session 652. A later end event for a 652
        // session sets status and error to that event's code and the time cost to the session
        // duration. Example: a first event with empty IP and code 0 gives 652; a second with a
        // non-empty IP and code 0 gives status 0.
        if (TextUtils.isEmpty(address) && errId == 0) {
            //判断为请讨取消
            sess.setStatus(652);
            sess.setErrCode(errId);
        } else if (sess.getStatus() == 652) {
            //数据已经发送完成，是正常的
            sess.setStatus(errId);
            sess.setErrCode(errId);
            //耗时设置为处理时长
            sess.setTimeCost((int) sess.getDuration());
        }
        
        // The remote IP is only filled in when the session has none, so this method never
        // overwrites an existing address.
        if (TextUtils.isEmpty(sess.getRemoteIP()) && !TextUtils.isEmpty(address)) 
            //设置会话的IP
            sess.setRemoteIP(address);   
    }
    
    //根据事件获取对应会话实例
    private TcpSessionDetail getTcpSessionDetail(SocketEventData data) {
        //通过源端口号找到对应的Socket
        TcpSessionDetail sess = findSessionByPorts(data.getLocalPort(), data.getSocketId(), false); 
        // The search includes closed sessions, so a closed newest match returns null instead of
        // creating a second session for the same port and socket id.
        if (sess == null)
            sess = createSession(data);
        else if (sess.isClosed()) {
            logDebug("getTcpSessionDetailBySocketEventData tcpSessionDetail is Closed!!" + data.getLocalPort() + data.getSocketId());
            sess = null;
        }

        return sess;
    }
    
    //处理Socket事件(SocketEventData)
    public final void handleSocketEvent(Object data) {
        // Null is ignored. An argument that is not a SocketEventData fails the cast and is caught
        // by the Exception handler below.
        if (data == null)
            return;
        
        try {
            SocketEventData seData = (SocketEventData)data;
            // The backup happens before any filtering, so events with error 113 and ignored types
            // are still saved.
            if (AgentConfig.getInstance().saveNetResultEnabled.get()) {
                //增加事件到内存备份
                NetRecordBackup.getInstance().addSocketEvent(seData);
            }

            //错误号
            int errId = seData.getErrCode();
            // Error 113 ends processing for every event type, so no session is created or updated.
            if (errId == 113) {
                //连接无效
                if (AgentConfig.getInstance().debugEnabled.get())
                    logger.info("NetDataHandler" + seData.getSocketId() + ",113 will return! ErrorCode:" + errId
                            + "localPort" + seData.getLocalPort() + ", targetIp:" + seData.getRemoteIP() + " , targetPort "
                            + seData.getRemotePort() + " type: "+seData.getType());
                
                return;
            }
            
            //获取地址信息(IP或域名)
            String destAddressInfo = seData.getRemoteIP();
            destAddressInfo = normalizeIp(destAddressInfo);
            seData.setRemoteIP(destAddressInfo);
            
            //目标端口号
            int destPort;
        
            //会话实体
            TcpSessionDetail sess;
            //会话实体
            TcpSessionDetail sslSession;
            
            //事件类型
            int type = seData.getType();
            //进程PID
            int pid;
            
            // Dispatches on the event type. Types listed together share one branch, and some
            // branches test the type again to pick a method.
            switch (type) {
                // These types are dropped without any lookup.
                case 0:
                case 1:
                case 10:
                case 11:
                case 16:
                case 17:
                    //不处理的事件类型
                    return;
                // Connect events. Each one that has both ports and a remote address gets a new
                // session.
                case 2:
                case 3:
                case 24:
                    //创建连接
                    int sourcePort = seData.getLocalPort();
                    destPort = seData.getRemotePort();
                    String destAddr = seData.getRemoteIP();
                    // Events missing the local port, the remote port or the address are skipped
                    // without creating a session.
                    if (sourcePort == 0 || destPort == 0 || TextUtils.isEmpty(destAddr))
                        break;

                    int clientSocketId = seData.getSocketId();
                    int socketType = seData.getType();
                    int connectErrorCode = seData.getErrCode();
                    
                    // A type 3 event with a positive error that finds an existing session only
                    // sets that session's status, and only if it is open and in state 1; it
                    // creates nothing. If no session exists, it falls through and creates one.
                    if (socketType == 3 
                            && connectErrorCode > 0) {
                        //处理返回失败的连接事件
                        sess = findSessionByPorts(sourcePort, clientSocketId, false); 
                        if (sess != null) {
                            if (!sess.isClosed() && sess.getState() == 1) {
                                //连接中
                                sess.setStatus(connectErrorCode);
                                sess.setErrCode(connectErrorCode);
                            }
                            
                            break;
                        }
                    }

                    //存在创建连接是因为有断开连接数据中断,重新创建新的连接
                    sess = findSessionByPorts(sourcePort, clientSocketId, true);
                    // A still-open session on the same port and socket id is marked closed. The
                    // new connection then starts its own record, and lookups that skip closed
                    // sessions find the new one.
                    if (sess != null) {
                        sess.markClosed();
                        logDebug("Socket ResultRecordClosed, setClosed!");
                    }
                    
                    //处理数据
                    long eventTimestamp = (seData.getEnd_sec() * 1000000L + seData.getEnd_usec());
                    // Types 2, 3 and 24 always get a new session from createSession, which appends
                    // it to the list. The end timestamp then goes to one of three setters: type 3
                    // to setConnectEnd, 24 to setSslConnectEnd, 2 to finish.
                    sslSession = createSession(seData);
                    if (socketType == 3) {
                        //处理SSL连接结束事件
                        sslSession.setConnectEnd(eventTimestamp, connectErrorCode);
                    } else if (socketType == 24) {
                        //处理TCP连接结束事件
                        sslSession.setSslConnectEnd(eventTimestamp, connectErrorCode);
                    } else {
                        //基于SOCKET
                        sslSession.finish(eventTimestamp, connectErrorCode);
                    }

                    break;
                // Connect-end events.
                case 4:
                case 32:
                    //连接结束
                    handleTcpConnectEnd(seData);
                    break;
                // Send events. A session may be created here if none exists, but only a session
                // with status 0 that is not complete receives the send record.
                case 5:
                case 6:
                case 12:
                case 14:
                case 18:
                case 20:
                    //数据发送
                    sess = getTcpSessionDetail(seData);
                    // A nonzero status, such as 652 from handleTcpConnectEnd, blocks send records.
                    if (sess == null || sess.getStatus() != 0) {
                        //异常(SOCKET之间的消息?)
                        logDebug("Socket TcpSendData, give up! may serversocket msg, socketid:" 
                                + seData.getLocalPort() + " local port:" + seData.getSocketId() + " data size:" 
                                + (seData.getContent() == null ? 0 : seData.getContent().length)
                                + ", errId:" + seData.getErrCode());
                        break;
                    }
                    
                    if (sess.isComplete())
                        //已完成的会话不记录
                        break;

                    //添加发送记录
                    sess.addSendRecord(seData.getTid(), seData.getStart_sec() * 1000000L + seData.getStart_usec(),
                                       seData.getEnd_sec() * 1000000L + seData.getEnd_usec(), seData.getContent());
                    break;
                // Receive events never create a session; they need an open session with the same
                // port and socket id.
                case 7:
                case 8:
                case 13:
                case 15:
                case 19:
                case 21:
                    //连接被拒绝
                    if (errId == 111) {
                        // Error 111 is routed to handleTcpConnectEnd, which may create a session
                        // and records its end time and error.
                        logDebug("TCP_RECV Connection refused! errorCode 111, localPort:" + seData.getLocalPort() + " targetIp:" + seData.getRemoteIP());
                        //按连接结束处理
                        handleTcpConnectEnd(seData);
                        break;
                    }
                    
                    //接收到数据
                    sourcePort = seData.getLocalPort();
                    clientSocketId = seData.getSocketId();
                    
                    //查找会话
                    sess = findSessionByPorts(sourcePort, clientSocketId, true);
                    if (sess == null) {
                        logDebug("Socket TcpReceiveData, give up! socketid:" + clientSocketId + " local port:" + sourcePort);
                        break;
                    }
                    
                    // Complete sessions take no further receive records.
                    if (sess.isComplete())
                        break;
                    
                    //添加接收记录
                    sess.addRecvRecord(seData.getTid(), seData.getStart_sec() * 1000000L + seData.getStart_usec(),
                                       seData.getEnd_sec() * 1000000L + seData.getEnd_usec(), seData.getContent());
                    break;
                // Close events: type 9 calls closeClient and type 23 calls closeServer.
                case 9:
                case 23:
                    sourcePort = seData.getLocalPort();
                    clientSocketId = seData.getSocketId();
                    pid = seData.getPid();
                    
                    // Matches by port, socket id and process id, including closed sessions; a pid
                    // of 0 turns off the pid filter.
                    sslSession = findEstablishedSession(sourcePort, clientSocketId, false, pid);  
                    if (sslSession == null) {
                        logDebug("Socket CloseData, give up!");
                        break;
                    }
                    
                    // State 1 gives status 652 and state 3 gives 653, both with the event's error;
                    // other states keep their status.
                    if (sslSession.getState() == 1) {
                        //请求连接未正法返回，强制断开
                        sslSession.setStatus(652);
                        sslSession.setErrCode(seData.getErrCode());
                    } else if (sslSession.getState() == 3) {
                        //关闭连接的状态
                        sslSession.setStatus(653);
                        sslSession.setErrCode(seData.getErrCode());
                    }
                    
                    int eType = seData.getType();
                    int threadId = seData.getTid();
                    int closeCode = seData.getErrCode();
                    // Close time in microseconds; the server-close log shows it minus the session
                    // timestamp.
                    long closeEventTime = seData.getEnd_sec() * 1000000L + seData.getEnd_usec();
                    if (eType == 9) {
                        //客户端关闭
                        sslSession.closeClient(threadId, closeCode, closeEventTime);
                        logDebug("Socket Client CloseData, socketId:" + clientSocketId + ",localPort:" + sourcePort);
                    } else if (eType == 23) {
                        //标注服务端关闭
                        sslSession.closeServer(threadId, closeCode, closeEventTime);
                        logDebug("Socket Server CLOSE_PEER CloseData, socketId:" + clientSocketId + ",localPort:" + sourcePort
                                + ",close time:" + (closeEventTime - sslSession.getTimestamp()));
                    } else {
                        //其他关闭类型
                        logDebug("Socket Server CloseData, socketId:" + clientSocketId + ",localPort:" + sourcePort);
                    }
                    
                    break;
                // Socket error events. Only an open session with the same port and socket id is
                // updated.
                case 22:
                    sourcePort = seData.getLocalPort();
                    clientSocketId = seData.getSocketId();
                    sess = findSessionByPorts(sourcePort, clientSocketId, true);
                    if (sess == null) {
                        logDebug("Socket SocketError, give up! ");
                        break;
                    }
                    
                    int threadID = seData.getTid();
                    int errorCode = seData.getErrCode();
                    byte[] content = seData.getContent();
                    // Time from session start to this event's end, in microseconds, cast to int.
                    // Example: session timestamp 1000000 and end 1250000 give 250000.
                    int costTime = (int)(seData.getEnd_sec() * 1000000L + seData.getEnd_usec() - sess.getTimestamp());
                    // If no content has been recorded yet, the error becomes the session's status,
                    // error and time cost. Otherwise it is stored as an error record next to the
                    // data.
                    if (sess.getContentSize()==0){
                        sess.setTimeCost(costTime);
                        sess.setStatus(errorCode);
                        sess.setErrCode(errorCode);
                    } else {
                        sess.setErrorRecord(costTime, errorCode, content, threadID);
                    }
                    
                    // A zero or negative elapsed time leaves the duration unchanged.
                    if (costTime > 0) {
                        sess.setDuration(costTime);
                    }
                    
                    logDebug("Socket SocketError, socketId:" + clientSocketId + ",errorCode:" + errorCode);
                    break;
                // Host-info events mark an existing open, incomplete session as SSL and give it
                // the event's socket id, which findSslSessionByIds then matches on.
                case 25:   //本地地址主机指示信息
                case 26:   //远程主机指示信息
                    clientSocketId = seData.getSocketId();
                    sourcePort = seData.getLocalPort();

                    sess = null;
                    // Type 25 compares the event's local port with the session's local port. Type
                    // 26 compares that same event field with the session's remote port.
                    if (type == 25) {
                        //本地主机信息
                        sess = findSessionByLocalPort(sourcePort);
                    } else if (type == 26) {
                        //远程主机信息 
                        sess = findSessionByPort(sourcePort);
                    }
                    
                    if (sess == null) {
                        //是否存在对应的HTTPS请求?
                        logDebug("SSLSocket sslid:" + clientSocketId + ", localPort:" + sourcePort + " has not found ResultRecord!");
                        break;
                    }
                    
                    //标记为SSL会话
                    sess.setSslFlag(true);
                    sess.setSocketId(clientSocketId);
                    
                    break;
                // Handshake events. getSslSessionDetail returns an existing complete session, or
                // for types 28 and 29 reuses the open session on this local port; type 27 alone
                // cannot get a session that way.
                case 27:   //SSL握手消息
                case 28:   //SSL握手开始
                case 29:   //SSL握手结束                               
                    clientSocketId = seData.getSocketId();
                    sourcePort = seData.getLocalPort();
                    destPort = seData.getRemotePort();
                    pid = seData.getPid();
                    
                    sess = getSslSessionDetail(seData);
                    // Without a session, the method returns before any timing is recorded.
                    if (sess == null) {
                        if (AgentConfig.getInstance().debugEnabled.get())
                            logDebug("sslId:" + clientSocketId + ", sourcePort:" + sourcePort + ",threadId:" + seData.getTid() + ", can not find tcp sslsocket record");
                        return;
                    }

                    //开始时间
                    long h_startTime = (seData.getStart_sec() * 1000000L + seData.getStart_usec());
                    //结束时间
                    long h_endTime = (seData.getEnd_sec() * 1000000L + seData.getEnd_usec());
                    //错误代码
                    errId = seData.getErrCode();

                    // Types 27 and 29 both call setSslHandshake. Type 28 records the handshake
                    // start relative to the session timestamp, only the first time, and sets
                    // protocol 3.
                    if (type == 27) {
                        //标记握手信息
                        sess.setSslHandshake(h_startTime, h_endTime, errId);
                    } else if (type == 28) {
                        //标记握手开始
                        if (sess.getHandshakeTime() == 0)
                            sess.setHandshakeTime((int)(h_startTime - sess.getTimestamp()));
                        
                        // A handshake start also overwrites the status and error with this event's
                        // code.
                        sess.setStatus(errId);
                        sess.setErrCode(errId);
                        sess.setProtocol((short) 3);
                        //记录时长
                        sess.setDuration(h_startTime - sess.getTimestamp());
                        
                    } else if (type == 29) {
                        //标记握手结束
                        sess.setSslHandshake(h_startTime, h_endTime, errId);
                    } else {
                        //错误的类型
                        if (AgentConfig.getInstance().debugEnabled.get())
                            logger.info("NetDataHandler" + clientSocketId + " 无效的SSLSocket 握手类型..");
                        return;
                    }
                    
                    break;
                // SSL send uses the same lookup as the handshake events, so a record can be
                // attached to the open session on this local port.
                case 30:            //SSL数据发送
                    clientSocketId = seData.getSocketId();
                    sourcePort = seData.getLocalPort();
                    destPort = seData.getRemotePort();
                    //查找对应的SSL会话
                    sess = getSslSessionDetail(seData);
                    if (sess == null)
                        break;
                    
                    //开始事件
                    h_startTime = seData.getStart_sec() * 1000000L + seData.getStart_usec();
                    //结束时间
                    h_endTime = seData.getEnd_sec() * 1000000L + seData.getEnd_usec();
                    //设置SSL发送记录
                    sess.addSendRecord(seData.getTid(), h_startTime, h_endTime, seData.getContent());
                    break;
                // SSL receive never creates or reuses a session; it needs a complete, open session
                // with this socket id and local port.
                case 31:             //SSL数据接收
                    clientSocketId = seData.getSocketId();
                    //查找对应SSL会话
                    sess = findSslSessionByIds(clientSocketId, seData.getLocalPort(), seData.getRemotePort(), true);
                    if (sess == null)
                        break;
                    //开始时间
                    h_startTime = seData.getStart_sec() * 1000000L + seData.getStart_usec();
                    //结束时间
                    h_endTime = seData.getEnd_sec() * 1000000L + seData.getEnd_usec();
                    //添加SSL接收记录
                    sess.addRecvRecord(seData.getTid(), h_startTime, h_endTime, seData.getContent());
                    break;
                // Unknown types are only logged, and only in debug mode.
                default:
                    if (AgentConfig.getInstance().debugEnabled.get())
                        logger.info("NetDataHandler 未知类型数据:"+seData.getSocketId()+"--type:"+seData.getType()+"---localPort:"+seData.getLocalPort());
                       
                    return;
            }
        } catch (IncompatibleClassChangeError e) {
            // A class linkage error or any exception drops this event after printing the stack
            // trace; nothing is rethrown.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 发送Socket事件
     * @param socketEventData Socket事件数据
     * @return true-发送成功
     */
    public final boolean postSocketEvent(SocketEventData socketEventData) {
        // Returns false before start, after stop, or once the thread has died; otherwise returns
        // the result of sendMessage.
        if (handler == null || handlerThread == null || !handlerThread.isAlive())
            return false;
        
        //Socket事件数据封装
        Message message = handler.obtainMessage(1, socketEventData);
        // Code 1 is the value that clearSocketMessages removes.
        return handler.sendMessage(message);
    }
        
    /**
     * 发送DNS事件
     * @param dnsEventData DNS事件数据
     * @return true-发送成功
     */
    public final boolean postDnsEvent(DnsEventData dnsEventData) {
        // Same guard as in postSocketEvent.
        if (handler == null || handlerThread == null || !handlerThread.isAlive())
            return false;
        
        //创建事件数据
        Message message = handler.obtainMessage(0, dnsEventData);
        // Code 0 is the value that clearDnsMessages removes.
        return handler.sendMessage(message);
    }
    
    //处理DNS事件
    public final void handleDnsEvent(Object data) {
        // Null is ignored. Unlike the socket path, the cast below is outside the try, so a wrong
        // argument type throws to the caller.
        if (data == null)
            return;
        
        DnsEventData dnsEventData = (DnsEventData)data;
        // The backup happens before the hostname checks.
        if (AgentConfig.getInstance().saveNetResultEnabled.get()) {
            //增加DNS事件到内存备份
            NetRecordBackup.getInstance().addDnsEvent(dnsEventData);
        }

        try {
            String hostname = dnsEventData.getHostname();
            // A blank hostname ends processing.
            if (hostname != null && hostname.trim().length() != 0) {
                //解析流程是否存在cname
                String cname = "";
                String[] tags = null;
                // A CNAME chain is read from the hostname text itself. The text after the first
                // colon, minus one character after the colon and the final character, is split on
                // #, and the hostname is cut at the first parenthesis. Example: a.com(CNAME:
                // b.com#c.com) gives host a.com and tags b.com and c.com.
                if (hostname.contains("CNAME:")) {
                    //存在CNAME
                    int startIndex = hostname.indexOf(":");
                    // The CNAME text is only taken when more than three characters, counting the
                    // colon, remain from the colon onward.
                    if (hostname.length() > startIndex + 3) 
                        cname = hostname.substring(startIndex + 2, hostname.length() - 1);
                    
                    // Without a parenthesis indexOf gives -1, substring throws, and the catch
                    // below drops the event.
                    hostname = hostname.substring(0, hostname.indexOf("("));
                    if (!"".equals(cname))
                        tags = cname.split("#");
                }
                
                // Ignored hosts return before firstEventTime can change.
                if (TraceUtils.shouldIgnoreHost(hostname))
                    return;
                
                //记录起始时间
                long timestamp = dnsEventData.getStart_sec() * 1000000L + dnsEventData.getStart_usec();
                // The earliest DNS start becomes the baseline, so timestamp - firstEventTime is
                // not negative for this record.
                if (firstEventTime == 0 || timestamp < firstEventTime)
                    firstEventTime = timestamp;

                if (hostname != null) {
                    // A hostname left empty by the cut at the parenthesis adds no record.
                    if (hostname.length() > 0) {
                        long elapsedTime = dnsEventData.getEnd_sec() * 1000000L + dnsEventData.getEnd_usec() - timestamp;
                        // Durations below zero or above 60 seconds are logged and replaced by 1000
                        // microseconds. Example: start 5000000 and end 4000000 give -1000000,
                        // which is stored as 1000.
                        if (elapsedTime < 0 || elapsedTime > 60 * 1000000L) {
                            this.logger.info("异常 dnsTime:" + elapsedTime);
                            elapsedTime = 1000;
                        }

                        //网络请求
                        NetworkTrace trace = new NetworkTrace(timestamp, timestamp - firstEventTime, elapsedTime,
                                hostname, dnsEventData.getIp(), dnsEventData.getErrCode());
                        int threadId = dnsEventData.getTid();
                        trace.setPid(dnsEventData.getPid());
                        String errorMessage = dnsEventData.getErrMsg();
                        trace.setBackground(dnsEventData.isBackground());
                        // Tags stay null when there is no CNAME.
                        trace.setTags(tags);

                        if (AgentConfig.getInstance().debugEnabled.get()) {
                            this.logger.info("hostname:" + dnsEventData.getHostname() + ",cname:" + cname);
                        }

                        // DNS records go into the same list as the TCP sessions.
                        this.sessions.add(trace);
                    } 
                }
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    //查找客户端源端口已连接的会话
    private TcpSessionDetail findEstablishedSession(int sourcePort, int clientSocketId, boolean checkClosed, int pid) {
        // Scans newest first and returns the most recent match; only traces of type 2 are cast to
        // TcpSessionDetail.
        if (sessions == null)
            return null;
        
        // This lock is taken by the search methods; the adds in createSession and handleDnsEvent
        // do not take it.
        synchronized (sessions) {
            for (int i = sessions.size() - 1; i >= 0; i--) {
                TraceBase trace = sessions.get(i);
                if (trace.getType() != 2)
                    continue;
                
                //当前TCP事件
                TcpSessionDetail data = (TcpSessionDetail)trace;
                // A nonzero pid must equal the session's pid; zero accepts any process.
                if (pid != 0) {
                    if (data.getPid() != pid)
                        continue;
                }
                
                // When checkClosed is false a closed session can be returned, which callers use to
                // avoid creating a second session.
                if (checkClosed && data.isClosed())
                    continue;
                
                // Zero in either argument acts as a wildcard. When both are non-zero, the local
                // port and the socket id must equal the two arguments. When both are zero, only
                // a session whose local port is zero matches.
                if (sourcePort != 0 && clientSocketId != 0) {
                    if (data.getLocalPort() == sourcePort 
                            && data.getSocketId() == clientSocketId)
                        return data;
                } else if (clientSocketId == 0 && data.getLocalPort() == sourcePort) {
                    return data;
                } else if (sourcePort == 0 && data.getSocketId() == clientSocketId)
                    return data;
            }

            return null;
        }
    }
    
    //查找对应端口的会话
    private TcpSessionDetail findSessionByPorts(int sourcePort, int clientSocketId, boolean checkClose) {
        // Same search with no pid filter.
        return findEstablishedSession(sourcePort, clientSocketId, checkClose, 0);
    }

    //根据端口号查找会话
    private TcpSessionDetail findSessionByPort(int port) {
        // Compares the given port with the session's remote port and skips closed and complete
        // sessions; the newest match wins.
        if (sessions == null)
            return null;

        synchronized (sessions) {
            for (int i = sessions.size() - 1; i >= 0; i--) {
                TraceBase trace = sessions.get(i);
                if (trace.getType() != 2)
                    continue;
                
                TcpSessionDetail data = (TcpSessionDetail) trace;
                if (data.isClosed() || data.isComplete() || data.getRemotePort() != port)
                    continue;
                
                return data;
            }

            return null;
        }
    }
    
    //查找SSL会话(从后向前找)
    private TcpSessionDetail findSslSessionByIds(int sslSocketId, int localPort, int destPort, boolean checkClose) {
        if (sessions == null)
            return null;

        synchronized (sessions) {
            for (int j = sessions.size() - 1; j >= 0; j--) {
                TraceBase trace = sessions.get(j);
                if (trace.getType() != 2)
                    //不是TCP事件
                    continue;
                
                TcpSessionDetail data = (TcpSessionDetail)trace;
                if (checkClose && data.isClosed())
                    //已关闭
                    continue;

                // Only complete sessions with the same socket id qualify.
                if (!data.isComplete() || sslSocketId != data.getSocketId())
                    //没有完成或是socket不匹配
                    continue;

                // A positive local port is checked first. Otherwise a positive destination port is
                // compared with the remote port, and with both zero the newest qualifying session
                // is returned. Example: localPort 0 and destPort 443 match a session whose remote
                // port is 443.
                if (localPort > 0) {
                    if (localPort == data.getLocalPort())
                        return data;
                } else if (destPort > 0) {
                    if (destPort == data.getRemotePort())
                        return data;
                } else if (localPort == 0 && destPort == 0) {
                    return data;
                }
            }

            return null;
        }
    }
    
    //适配分析IP值
    public static String normalizeIp(String info) {
        try {
            //ipv6对应的地址，需进一步处理
            if (!TraceUtils.isIpv6(info))
                return info.substring(info.lastIndexOf(":") + 1);
            else if (info.startsWith("::ffff:"))
                return info.substring(info.lastIndexOf(":") + 1);
        } catch (Exception e) {
            // If the IPv6 check throws, only the ::ffff: form is still stripped.
            if (info.startsWith("::ffff:"))
                return info.substring(info.lastIndexOf(":") + 1);
        }
        
        return info;
    }
    
    //创建TCP会话
    private TcpSessionDetail createSession(SocketEventData data) {
        //返回值
        TcpSessionDetail sess = null;
        //是否创建了新会话
        boolean createNew = false;
        
        int localPort = data.getLocalPort();
        int destPort = data.getRemotePort();
        int sslSocketId = data.getSocketId();
        String ip = data.getRemoteIP();
        
        //开始时间
        long timestamp = (data.getStart_sec() * 1000000L + data.getStart_usec());
        //结束时间
        long endTimestamp = (data.getEnd_sec() * 1000000L + data.getEnd_usec());
        //耗时
        int duration = (int) (endTimestamp - timestamp);
        
        int localIp = data.getLocalIP();  //本地IP (int位IP地址)
        // Offset of this event from firstEventTime in microseconds, stored as the session index.
        long index = timestamp - firstEventTime; //索引
        int type = data.getType();  //类型
        String message;
        
        // Connect and connect-end types always build a new session, and send types build one
        // marked protocol 5. The handshake types 28 and 29 and the SSL write type reuse the newest
        // open session on this local port; type 27 builds nothing.
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 24:
            case 32:
                createNew = true;
                sess = new TcpSessionDetail(sslSocketId, timestamp, index, duration, localIp, localPort, ip, destPort);
                break;
            // A send that arrives with no earlier connect. The constructor gets the event's real
            // duration, then the time cost is set to a fixed 1000.
            case 5:
            case 6:
            case 12:
            case 14:
            case 18:
            case 20:
                message = "Lose Tcp Message , createTcpSessionDetail By TCP_SEND localPort:" 
                        + localPort + ", socketId:" + sslSocketId;
                logDebug(message);
                createNew = true;
                sess = new TcpSessionDetail(sslSocketId, timestamp, index, duration, localIp, localPort, ip, destPort);
                duration = 1000;
                //设置会话协议Socket
                sess.setProtocol((short) 5);
                sess.setTimeCost(duration);
                break;
            // Type 27 only logs, so getSslSessionDetail returns null for it when no complete
            // session matched.
            case 27:
                message = "Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE localPort:" 
                        + localPort + ", socketId:" + sslSocketId;
                logDebug(message);
                break;
            case 28:
                message = "Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_START localPort:"
                        + localPort + ", socketId:" + sslSocketId;
                logDebug(message);
            // fall through
            case 29:
                if (data.getType() == 29) {
                    message = "Lose Tcp Message , createTcpSessionDetail By SSL_HANDSHARKE_END localPort:" 
                            + localPort + ", socketId:" + sslSocketId;
                    logDebug(message);
                }
                
                // A socket id of 0 makes the lookup match on local port alone, skipping closed
                // sessions.
                sess = findSessionByPorts(localPort, 0, true);
                if (sess != null) {
                    message = "getTcpSessionDetailBySocketKey and initParser localPort:" 
                            + localPort + ", socketId:" + sslSocketId;
                    logDebug(message);

                    // The reused session is reset and relabelled protocol 3 with the SSL socket
                    // id; it is already in the list, so it is not added again.
                    sess.initParser();
                    sess.setProtocol((short) 3);
                    sess.setTimeCost(1000);
                    
                    //此模块为SSLSocket传输信息
                    sess.setSslFlag(true);
                    sess.setSocketId(sslSocketId);
                    
                    // Only the handshake end also sets a cost time of 1000.
                    if (data.getType() == 29) {
                        //握手数据标记
                        sess.setCostTime(1000);
                    }
                } else {
                    message = "Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" 
                                + localPort + ", socketId:" + sslSocketId;
                    logDebug(message);
                }

                break;
            case 30:
                message = "Lose Tcp Message , createTcpSessionDetail By SSL_WRITE localPort:" 
                        + localPort + ", socketId:" + sslSocketId;
                logDebug(message);
                
                // SSL write reuses the session the same way, but sets protocol 4 and always sets a
                // cost time of 1000.
                sess = findSessionByPorts(localPort, 0, true);
                if (sess != null) {
                    sess.initParser();
                    sess.setProtocol((short) 4);
                    sess.setTimeCost(1000);
                    
                    //此模块为SSLSocket传输信息
                    sess.setSslFlag(true);
                    sess.setSocketId(sslSocketId);
                    sess.setCostTime(1000);
                } else {
                    //只记录数据长度，不输出明文内容
                    message = "Lose Tcp Message , getTcpSessionDetailBySocketKey is null, give up! wait next send message" 
                                + localPort + ", socketId:" + sslSocketId + ", "
                                + (data.getContent() == null ? 0 : data.getContent().length);
                    logDebug(message);
                }

                break;
            default:  
                break;
        }
        
        // Only newly built sessions get pid, background flag and a place in the list; reused
        // sessions are already in it.
        if (createNew && sess != null) {
            sess.setPid(data.getPid());
            sess.setBackground(data.isBackground());    //是否后台
            sessions.add(sess); //将当前会话添加到管理队列中
        }
        
        // Null for type 27, for unhandled types, and for SSL types when no open session exists on
        // the port.
        return sess;
    }
    
    //根据本地端口查找会话
    private TcpSessionDetail findSessionByLocalPort(int localPort) {
        // Finds the newest open, incomplete session with this local port; used for type 25 events.
        if (sessions == null)
            return null;
        
        synchronized (sessions) {
            for (int i = sessions.size() - 1; i >= 0; --i) {
                TraceBase trace = sessions.get(i);
                if (trace.getType() != 2)
                    continue;
                
                TcpSessionDetail data = (TcpSessionDetail)trace;
                if (data.isClosed() || data.isComplete() || localPort != data.getLocalPort()) 
                    continue;
                
                return data;
            }

            return null;
        }
    }
    
    //日志打印
    public static void logDebug(String content) {
        // Output follows saveNetResultEnabled, not debugEnabled, and goes to standard output.
        if (AgentConfig.getInstance().saveNetResultEnabled.get())
            System.out.println("-------"+content);
    }

}
