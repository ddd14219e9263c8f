/*
 * Records one network request as a trace of type 1. It adds a URL, a domain, tags, a process id
 * and a background flag to the timing, byte counts and result kept by TraceBase. The constructor
 * stores a single byte count as both bytes sent and bytes received.
 */
package com.ixreza.http;

import com.ixreza.collect.ObjectLists;
import com.ixreza.trace.TraceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NetworkTrace extends TraceBase {
	public String url = null;
	public String domain = null;
	public List<String> tags;
	public int pid;
	public boolean background;
	
	public NetworkTrace(final long timestamp, final long startTime, final long duration, 
			final String url, final String domain, int bytesTransferred) {
		super((short)1, timestamp, startTime, duration);
		
		this.url = url;
		this.domain = domain;
		
		this.setBytesSent(bytesTransferred);
		this.setBytesReceived(bytesTransferred);
		
		ObjectLists.getInstance();
	}

	
	public final void setTags(final String[] values) {
		// Null or empty input returns early, so the existing tags stay as they were rather than
		// being cleared.
		if(values == null || values.length == 0) {
			return;
		}
		
		if(tags == null) {
			tags = new ArrayList<>(values.length);
		}
		
		// The list is reused across calls, so each call replaces the earlier tags rather than
		// adding to them.
		tags.clear();
		tags.addAll(Arrays.asList(values));
	}
	
	public final void setPid(int pid) {
		this.pid = pid;
	}

	public final void setBackground(boolean background) {
		this.background = background;
	}

	public final String getUrl() {
		return url;
	}
	
	public final String getDomain() {
		return domain;
	}

	public final List<String> getTags() {
		// Creates the list on first use, so callers never get null and may add to the returned
		// list directly.
		if(tags == null) {
			tags = new ArrayList<String>();
		}
		return tags;
	}
}
