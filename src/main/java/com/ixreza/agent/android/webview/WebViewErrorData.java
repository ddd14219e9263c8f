/*
 * Carries one WebView load error to the messenger as a Parcelable. The two constructors differ
 * only in whether response data is known, and the parcel pair writes and reads the eight fields in
 * one fixed order.
 */
package com.ixreza.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A load error of a WebView page: a WebViewClient error (state is the mapped error code) or an HTTP
 * error (state is the status code, with the response header and mime type).
 */
public final class WebViewErrorData implements Parcelable {
    public String url;
    public int state;
    public String requestHeader;
    public int requestSize;
    public String responseHeader;
    public int responseSize;
    public String mimeType;
    /**
     * Wall-clock ms of the error.
     */
    public long time;

    /**
     * For errors that have no response, the response header and mime type are null and the
     * response size is 0.
     */
    public WebViewErrorData(String url, int state, String requestHeader, int requestSize) {
        this(url, state, requestHeader, requestSize, null, 0, null);
    }

    public WebViewErrorData(String url, int statusCode, String requestHeader, int requestSize, String responseHeader, int responseSize, String mimeType) {
        this.url = url;
        this.state = statusCode;
        this.requestHeader = requestHeader;
        this.requestSize = requestSize;
        this.responseHeader = responseHeader;
        this.responseSize = responseSize;
        this.mimeType = mimeType;
        // Stamped at construction, so it is the moment the object was made, not the moment the
        // messenger thread handles it.
        this.time = System.currentTimeMillis();
    }

    /**
     * Must read in writeToParcel's order. time is read back rather than reset, so a parcelled copy
     * keeps the original stamp.
     */
    private WebViewErrorData(Parcel in) {
        url = in.readString();
        state = in.readInt();
        requestHeader = in.readString();
        requestSize = in.readInt();
        responseHeader = in.readString();
        responseSize = in.readInt();
        mimeType = in.readString();
        time = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeInt(state);
        out.writeString(requestHeader);
        out.writeInt(requestSize);
        out.writeString(responseHeader);
        out.writeInt(responseSize);
        out.writeString(mimeType);
        out.writeLong(time);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flag is 0.
        return 0;
    }

    public static final Creator<WebViewErrorData> CREATOR = new Creator<WebViewErrorData>() {
        @Override
        public WebViewErrorData createFromParcel(Parcel in) {
            return new WebViewErrorData(in);
        }

        @Override
        public WebViewErrorData[] newArray(int size) {
            return new WebViewErrorData[size];
        }
    };
}
