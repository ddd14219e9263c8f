/*
 * Bridge handler that parses a JSON payload from the page and opens WebViewActivity with its url,
 * title and bar visibility as extras.
 */
package web.bridge;

import android.content.Intent;

import app.config.ConfigHelper;
import app.config.ConfigKey;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

import cn.com.telberio.smartcity.haolvshi.activity.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打开H5页面
 * <p>
 * 数据格式
 * {
 * "url": "xxxx",
 * "isExternal": false,
 * "title": "xxxx",
 * "isBarShow": true
 * }
 */

public class OpenWebHandler implements BridgeHandler {

    public final WebBridge bridge;

    public OpenWebHandler(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void handle(String data, BridgeCallback function) {
        Intent intent = new Intent(WebBridge.getContext(bridge), WebViewActivity.class);
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("url")) {
                // Relative addresses get the configured API host put in front; a url of /news
                // becomes the API host followed by /news.
                intent.putExtra("url", ConfigHelper.getValue(ConfigKey.API_HOST) + jsonObject.getString("url"));

                if (jsonObject.has("isExternal") && jsonObject.getBoolean("isExternal")) {
                    // When isExternal is true the raw url replaces the prefixed extra under the
                    // same key.
                    intent.putExtra("url", jsonObject.getString("url"));
                }

            }
            // Missing keys just leave their extras out; the activity still starts even without a
            // url.
            if (jsonObject.has("title")) {
                intent.putExtra("title", jsonObject.getString("title"));
            }
            if (jsonObject.has("isBarShow")) {
                intent.putExtra("isBarShow", jsonObject.getBoolean("isBarShow"));
            }
            // Any JSONException, such as malformed data or a non-boolean flag, skips the launch;
            // the callback is never answered either way.
            WebBridge.getContext(bridge).startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
