package com.ixreza.agent.android.comm.upload;

import com.ixreza.agent.android.comm.transfer.UploadDataRequestBean;

import java.util.Map;

/**
 * One queued upload request: the collector's key, the gzipped body and the headers, with the
 * records it carries so that they can be dropped once the collector accepts them.
 */
public final class UploadEntry {
    public final String key;
    public final byte[] data;
    public final Map<String, String> headers;
    public final UploadDataRequestBean records;

    public UploadEntry(String key, byte[] data, Map<String, String> headers, UploadDataRequestBean records) {
        this.key = key;
        this.data = data;
        this.headers = headers;
        this.records = records;
    }

    public final String getKey() {
        return key;
    }

    public final byte[] getData() {
        return data;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }
}
