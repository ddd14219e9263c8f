package com.ixreza.record;

/**
 * One chunk of data seen on a traced connection (queued in TraceBase, handed to a RecordSink).
 */
public class DataRecord {
}
