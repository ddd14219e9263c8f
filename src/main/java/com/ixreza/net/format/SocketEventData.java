/*
 * Holds one socket event record and can be sent in a Parcel. The record has times split into
 * seconds and microseconds, ids, addresses, ports, an error code, a type and an optional byte
 * payload. writeToParcel and CREATOR must keep the same field order, since the Parcel carries no
 * names, and background is written last and read last. Payload arrays are copied on the way in, so
 * later changes by the caller do not reach the record.
 */
package com.ixreza.net.format;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * socket事件类
 */
public class SocketEventData implements Parcelable{
	//开始事件的sec
	public int startSec;
	//开始事件的usec
	public int startUsec;
	//结束事件的sec
	public int endSec;
	//结束事件的usec
	public int endUsec;
	//进程id
	public int pid;
	//线程id
	public int tid;
	//Socket的id
	public int socketId;
	//错误码
	public int errCode;
	//类型
	public int type;
	//远程IP
	public String remoteIp;
	//远程端口
	public int remotePort;
	//本地IP
	public int localIp;
	//本地端口
	public int localPort;
	// 数据内容
	public byte[] content;
	/**
	 * Starts true, unlike in DnsEventData, and neither constructor changes it. createFromParcel
	 * overwrites it with the value that was sent.
	 */
	public boolean background=true;



/**
 * Returns 0 because the Parcel carries no file descriptors.
 */
@Override
public int describeContents() {
	return 0;

}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(startSec);
		dest.writeInt(startUsec);
		dest.writeInt(endSec);
		dest.writeInt(endUsec);
		dest.writeInt(pid);
		dest.writeInt(tid);
		dest.writeInt(socketId);
		dest.writeInt(errCode);
		dest.writeInt(type);
		dest.writeString(remoteIp);
		dest.writeInt(remotePort);
		dest.writeInt(localIp);
		dest.writeInt(localPort);
		// A null array is written as -1 and comes back null. An empty array assigned directly to
		// the field comes back empty from createByteArray and is then turned into null by the
		// constructor.
		dest.writeByteArray(content);
		// Sent as an int, 1 for true and 0 for false. Reading treats any nonzero value as true.
		dest.writeInt(background ? 1 : 0);
	}

	public static final Creator<SocketEventData> CREATOR = new Creator<SocketEventData>() {
		@Override
		public SocketEventData createFromParcel(Parcel in) {
			// the arguments are read left to right, in the order writeToParcel wrote them
			SocketEventData data = new SocketEventData(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
					in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
					in.readString(), in.readInt(), in.readInt(), in.readInt(), in.createByteArray());
			data.background = in.readInt() != 0;
			return data;
		}

		// Parcel uses this to size arrays of this type, and every slot starts null.
		@Override
		public SocketEventData[] newArray(int size) {
			return new SocketEventData[size];
		}
	};

	public SocketEventData() {

	}

	public boolean isBackground() {
		return background;
	}

	public void setBackground(boolean background) {
		this.background = background;
	}

	/**
	 * The socket argument fills socketId. A null or zero-length content leaves the field null. Any
	 * other content gets its own copy, so a 4-byte array is copied into a new 4-byte array.
	 */
	public SocketEventData(int startSec, int startUsec, int endSec, int endUsec,
						   int pid, int tid, int socket, int errCode, int type, 
						   String remoteIp, int remotePort, int localIp, int localPort,
						   byte[] content) {
		super();
		this.startSec = startSec;
		this.startUsec = startUsec;
		this.endSec = endSec;
		this.endUsec = endUsec;
		this.pid = pid;
		this.tid = tid;
		this.socketId = socket;
		this.errCode = errCode;
		this.type = type;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		this.localIp = localIp;
		this.localPort = localPort;
		this.content = null;
		if(content != null && content.length>0){
			this.content = new byte [content.length];
			System.arraycopy(content, 0, this.content, 0, content.length);
		}


	}

	

	/**
	 * Returns the stored array itself, so changes made to it alter this record.
	 */
	public byte[] getContent() {
		return content;
	}

	/**
	 * Follows the constructor's rule: null or empty input clears the field, and anything else is
	 * copied.
	 */
	public void setContent(byte[] content) {
		this.content = null;
		if(content != null && content.length>0){
			this.content = new byte [content.length];
			System.arraycopy(content, 0, this.content, 0, content.length);
		}
		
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
	/**
	 * localIp is an int while remoteIp is a String, and these accessors pass the int through
	 * unchanged.
	 */
	public int getLocalIP() {
		return localIp;
	}
	public void setLocalIP(int localIP) {
		this.localIp = localIP;
	}
	public int getLocalPort() {
		return localPort;
	}
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	public String getRemoteIP() {
		return remoteIp;
	}
	public void setRemoteIP(String remoteIP) {
		this.remoteIp = remoteIP;
	}
	public int getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
	public int getSocketId() {
		return socketId;
	}
	public void setSocketId(int socketId) {
		this.socketId = socketId;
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


	/**
	 * Omits startSec, endSec, content and background, and labels socketId as "-s: ".
	 */
	@Override
	public String toString() {

		return "socket---remoteIp: " +
				this.remoteIp +
				"-remotePort: " + this.remotePort + "-localIp: "
				+ this.localIp + "-localPort: " + this.localPort
				+ "start_usec: " + this.startUsec + "-end_usec: " + endUsec
				+ "-pid: " + this.pid + "-tid: " + tid + "-type: " + type
				+ "-errCode: " + errCode + "-s: " + socketId;
	}

}
