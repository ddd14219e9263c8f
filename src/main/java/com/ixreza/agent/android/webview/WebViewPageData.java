/*
 * Carries a loaded page's url and the WebView's name as a Parcelable. writeToParcel and the
 * private Parcel constructor handle the two fields in the same order, and CREATOR rebuilds the
 * object.
 */
package com.ixreza.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A page a WebView loaded, with the view's class name. Posted through
 * WebViewMessenger.postWebViewPage, which nothing in the agent calls yet.
 */
public final class WebViewPageData implements Parcelable {
    public String url;
    public String webViewName;

    public WebViewPageData(String url, String webViewName) {
        this.url = url;
        this.webViewName = webViewName;
    }

    /**
     * Reads url then webViewName, the order writeToParcel writes them; swapping either side swaps
     * the values.
     */
    private WebViewPageData(Parcel in) {
        url = in.readString();
        webViewName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(webViewName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flag is 0.
        return 0;
    }

    public static final Creator<WebViewPageData> CREATOR = new Creator<WebViewPageData>() {
        @Override
        public WebViewPageData createFromParcel(Parcel in) {
            return new WebViewPageData(in);
        }

        @Override
        public WebViewPageData[] newArray(int size) {
            return new WebViewPageData[size];
        }
    };
}
