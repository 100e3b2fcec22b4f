package com.gzsll.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the jsbridge library's WebView: a small working bridge of our own. Java calls a
 * page handler with callHandler, which runs WebViewJavascriptBridge._handleMessageFromJava({handlerName,
 * data}) in the page; the page calls a registered Java handler through window.WVJBInterface.send(json)
 * with {handlerName, data, callbackId}, and the answer comes back through
 * WebViewJavascriptBridge._handleResponseFromJava(callbackId, data).
 */
public class WVJBWebView extends WebView {

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    private final Map<String, WVJBHandler> mHandlers = new HashMap<>();

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(String json) {
                post(() -> receive(json));
            }
        }, "WVJBInterface");
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, Object data) {
        Map<String, Object> message = new HashMap<>();
        message.put("handlerName", handlerName);
        message.put("data", data);
        evaluateJavascript("javascript:WebViewJavascriptBridge._handleMessageFromJava(" + new JSONObject(message) + ")", null);
    }

    private void receive(String json) {
        try {
            JSONObject message = new JSONObject(json);
            WVJBHandler handler = mHandlers.get(message.optString("handlerName"));
            if (handler == null) {
                return;
            }
            String callbackId = message.optString("callbackId");
            handler.request(message.opt("data"), data -> evaluateJavascript("javascript:WebViewJavascriptBridge._handleResponseFromJava("
                    + JSONObject.quote(callbackId) + "," + JSONObject.wrap(data) + ")", null));
        } catch (Exception e) {
            android.util.Log.w("WVJBWebView", "bad bridge message " + json, e);
        }
    }
}
