/*
 * Declares a record store that takes records as a type, a timestamp, a thread id and bytes, and
 * hands back DataRecords through poll and peek.
 */
package com.ixreza.trace;

import com.ixreza.record.DataRecord;

public interface RecordSink {
	void addRecord(final int type, final long timestamp, final long threadId, final byte[] bytes);
	void insertRecord(final int type, final long timestamp, final long threadId, final byte[] data);
	DataRecord pollRecord();
	DataRecord peekRecord();
}
