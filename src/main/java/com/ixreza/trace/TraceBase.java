/*
 * Base for a timed trace: a type code, a timestamp, a start time and duration, byte counts, a
 * priority, open and flagged states, and a result captured from AppInfo when the trace is built.
 * Inbound and outbound DataRecords go into concurrent queues that are only created on the first
 * add, so both getters return null until then. NetworkTrace builds on it with type 1.
 */
package com.ixreza.trace;

import com.ixreza.collect.ObjectLists;
import com.ixreza.device.AppInfo;
import com.ixreza.record.DataRecord;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TraceBase {
	public short type = 0;
	public int bytesSent = 0;
	public int bytesReceived = 0;
	
	public int priority;
	public long timestamp = 0;
	public long duration;
	public long startTime = 0;

	public Queue<DataRecord> outboundRecords = null;
	public Queue<DataRecord> inboundRecords = null;
	
	public boolean open = true;
	public boolean flagged;
	
	public ResultCode result;
	
	public TraceBase(final short type, final long timestamp, final long startTime, final long duration) {
		super();
		this.type = type;
		this.timestamp = timestamp;
		this.startTime = startTime;
		this.duration = duration;
		// Copies AppInfo's code, sub-code and message at construction time, so later changes in
		// AppInfo do not reach this trace.
		this.result = new ResultCode(AppInfo.getResultCode(), AppInfo.getResultSubCode(), AppInfo.getResultMessage());
	}
	
	public final ResultCode getResult() {
		return result;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final long getStartTime() {
		return startTime;
	}
	
	/**
	 * Derived on each call: start 1000 with duration 250 gives 1250, and setDuration moves it.
	 */
	public final long getEndTime() {
		return (startTime + duration);
	}
	
	public final int getType() {
		return type;
	}
	
	public final int getBytesSent() {
		return bytesSent;
	}

	public final int getBytesReceived() {
		return bytesReceived;
	}

	public final void setBytesSent(int bytesSent) {
		this.bytesSent = bytesSent;
	}
	
	public final void setBytesReceived(int bytesReceived) {
		this.bytesReceived = bytesReceived;
	}
	
	public final long getDuration() {
		return duration;
	}
	
	public final int getPriority() {
		return priority;
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}
	
	public final void setDuration(long duration) {
		this.duration = duration;
	}
	
	public final Queue<DataRecord> getOutboundRecords() {
		return outboundRecords;
	}
	
	public final Queue<DataRecord> getInboundRecords() {
		return inboundRecords;
	}
	
	/**
	 * Null records are ignored. A record already in the queue (compared by equals) is not offered
	 * again, so repeated calls with the same record queue it once.
	 */
	public final void addInbound(final DataRecord record) {
		if(record == null) return;
		
		if(inboundRecords == null) {
			inboundRecords = new ConcurrentLinkedQueue<>();
		}
		
		if(!inboundRecords.contains(record)) inboundRecords.offer(record);
		
		ObjectLists.getInstance();
	}

	
	public final boolean isOpen() {
		return open;
	}
	
	public final void close(final boolean force) {
		// Closing only clears the open flag; queued records and other state are kept.
		this.open = false;
	}

	public final boolean isFlagged() {
		return flagged;
	}


	/**
	 * Works like addInbound, but on the outbound queue, with the same null and duplicate handling.
	 */
	public final void addOutbound(final DataRecord record) {
		if(record == null) return;
		
		if(outboundRecords == null) {
			outboundRecords = new ConcurrentLinkedQueue<>();
		}
		
		if(!outboundRecords.contains(record)) outboundRecords.offer(record);
		
		ObjectLists.getInstance();
	}
	
	public final void setFlagged(final boolean flagged) {
		this.flagged = flagged;
	}
}
