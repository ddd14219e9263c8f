package com.allenliu.versionchecklib.v2.builder;

/**
 * Stand-in for the version-check library (no registry serves it): the update dialog's title,
 * text and the file to download on confirm.
 */
public class UIData {

    public String title;
    public String content;
    public String downloadUrl;

    public static UIData create() {
        return new UIData();
    }

    public UIData setTitle(String title) {
        this.title = title;
        return this;
    }

    public UIData setContent(String content) {
        this.content = content;
        return this;
    }

    public UIData setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }
}
