/*
 * Starts WebViewActivity with the extras "url", "title" and "isBarShow". openHome and openUrl pass
 * an empty title and a hidden bar, while openWebPage lets callers set both, as the agreement and
 * privacy links do.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;

import app.config.AppUrls;

import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;

public class WebViewLauncher {
    public static void openHome(Activity activity) {
        openUrl(activity, AppUrls.getHomeUrl());
    }

    public static void openUrl(Activity activity, String url) {
        String title = "";
        boolean isShow = false;
        openWebPage(activity, url, title, isShow);
    }

    public static void openWebPage(Activity activity, String url, String title, boolean isShow) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("isBarShow", isShow);
        activity.startActivity(intent);
    }
}
