package cn.com.telberio.smartcity.haolvshi.web;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import c.b.a.b.BridgeHandler;
import c.b.a.b.BridgeCallback;

import cn.com.telberio.smartcity.haolvshi.HaolvshiApp;

import com.tencent.smtt.sdk.WebView;
import com.ixreza.agent.android.instrumentation.WebView5XClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * X5 WebView with the JS bridge: the page calls
 * WebViewJavascriptBridge.callHandler(name, data, callback); the message arrives as a
 * BRIDGE_URL navigation, goes to the handler registered under that name on the main thread, and
 * the handler's answer goes back to the page's callback. The page shows the app name as a
 * watermark.
 */
public class PAWebView extends WebView {

  public static final String BRIDGE_URL = "pabridge://message/";

  /**
   * Injected after each page finishes; defines WebViewJavascriptBridge once per page and fires
   * "WebViewJavascriptBridgeReady".
   */
  public static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge){return;}"
      + "var callbacks={},uniqueId=0;"
      + "function callHandler(handlerName,data,responseCallback){"
      + "var message={handlerName:handlerName,data:typeof data==='string'?data:JSON.stringify(data)};"
      + "if(responseCallback){var id='cb_'+(++uniqueId)+'_'+new Date().getTime();"
      + "callbacks[id]=responseCallback;message.callbackId=id;}"
      + "var frame=document.createElement('iframe');frame.style.display='none';"
      + "frame.src='" + BRIDGE_URL + "'+encodeURIComponent(JSON.stringify(message));"
      + "document.documentElement.appendChild(frame);"
      + "setTimeout(function(){frame.parentNode.removeChild(frame);},0);}"
      + "function _handleMessageFromNative(message){var cb=callbacks[message.responseId];"
      + "if(cb){delete callbacks[message.responseId];cb(message.responseData);}}"
      + "window.WebViewJavascriptBridge={callHandler:callHandler,_handleMessageFromNative:_handleMessageFromNative};"
      + "var ev=document.createEvent('Events');ev.initEvent('WebViewJavascriptBridgeReady');"
      + "ev.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(ev);})();";

  public final HashMap<String, BridgeHandler> handlers = new HashMap<>();
  public final Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public PAWebView(Context context) {
    super(context);
    init();
  }

  public PAWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public PAWebView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public final void init() {
    getSettings().setJavaScriptEnabled(true);
    watermarkPaint.setColor(Color.argb(30, 0, 0, 0));
    watermarkPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    WebView5XClient.addWebViewBridge(this);
  }

  public void registerHandler(String name, BridgeHandler handler) {
    handlers.put(name, handler);
  }

  public final void injectBridge() {
    evaluateJavascript(BRIDGE_JS, null);
  }

  /**
   * Returns false for any url that is not a bridge message. A message for a name with no handler
   * is dropped.
   */
  public boolean handleBridgeUrl(String url) {
    if (url == null || !url.startsWith(BRIDGE_URL)) {
      return false;
    }
    try {
      JSONObject message = new JSONObject(Uri.decode(url.substring(BRIDGE_URL.length())));
      BridgeHandler handler = handlers.get(message.optString("handlerName"));
      if (handler != null) {
        handler.handle(message.optString("data"), new ResponseCallback(this, message.optString("callbackId")));
      }
    } catch (JSONException e) {
      Log.i("WebNative", "bad bridge message: " + url);
    }
    return true;
  }

  /**
   * Sends a handler's answer to the page's callback; a message sent without a callback gets none.
   */
  public final void sendResponse(String callbackId, String data) {
    if (callbackId.isEmpty()) {
      return;
    }
    JSONObject response = new JSONObject();
    try {
      response.put("responseId", callbackId);
      response.put("responseData", data);
    } catch (JSONException e) {
      return;
    }
    final String script = "WebViewJavascriptBridge._handleMessageFromNative(" + response + ");";
    if (Looper.myLooper() == Looper.getMainLooper()) {
      evaluateJavascript(script, null);
    } else {
      post(() -> evaluateJavascript(script, null));
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Watermark of the app name (the login name after getLoginInfo), tiled at -30 degrees.
    String mark = HaolvshiApp.getAppName();
    float step = watermarkPaint.getTextSize() * 8;
    canvas.save();
    canvas.rotate(-30, getWidth() / 2f, getHeight() / 2f);
    for (float y = -getHeight(); y < getHeight() * 2; y += step / 2) {
      for (float x = -getWidth(); x < getWidth() * 2; x += step) {
        canvas.drawText(mark, x, y, watermarkPaint);
      }
    }
    canvas.restore();
  }

  public static final class ResponseCallback implements BridgeCallback {
    public final PAWebView webView;
    public final String callbackId;

    public ResponseCallback(PAWebView webView, String callbackId) {
      this.webView = webView;
      this.callbackId = callbackId;
    }

    @Override
    public void respond(String data) {
      webView.sendResponse(callbackId, data);
    }
  }
}
