/*
 * A WebView that runs a two-way JSON message bridge with its page. callHandler sends App-to-page
 * calls, storing an optional reply callback under a new JAVA_CB_ id. Until the first page finishes
 * loading, these are queued in startupMessages and flushed once the bridge script is injected.
 * Page-to-App messages arrive on the JavaScript interface thread and are posted to the main
 * thread. handleMessage then either resolves a stored reply by responseId, or runs the named
 * handler (or the default) and returns its reply under the page's callbackId.
 */
package com.torbelor.jhpark.view.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbelor.jhpark.utils.Rxbus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带JS桥的WebView：页面经 window.AndroidBridge.send(json) 发消息给App，
 * App经 evaluateJavascript 调 WebViewJavascriptBridge._handleMessageFromNative(json) 发消息给页面
 */
public class BridgeWebView extends WebView {
    private static final String BRIDGE_JS = "js/javascriptBridge.js";

    /**
     * Maps handler names to handlers; registering the same name again replaces the earlier
     * handler.
     */
    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    // App调用页面时等待页面回复的回调，按callbackId保存
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The increment comes before use, so the first id is JAVA_CB_1.
     */
    private long uniqueId = 0;
    // 首个页面加载完成、页面端的桥注入之前发给页面的消息，注入后按序发出
    private List<JSONObject> startupMessages = new ArrayList<>();

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        // Bridge injection and the startup flush live in this client, so replacing it with
        // setWebViewClient elsewhere would stop both.
        setWebViewClient(new BridgeWebViewClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    /**
     * 调用页面注册的handler，页面回复时回调callBack
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callBack != null) {
                String callbackId = "JAVA_CB_" + (++uniqueId);
                // The entry stays until the page answers with a matching responseId.
                responseCallbacks.put(callbackId, callBack);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dispatchMessage(message);
    }

    private void dispatchMessage(JSONObject message) {
        // Non-null only before the first onPageFinished and null from then on, so later messages
        // go straight to the page.
        if (startupMessages != null) {
            startupMessages.add(message);
            return;
        }
        // JSONObject.quote turns the message into a JS string literal, so the page receives JSON
        // text rather than an object literal.
        evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(message.toString()) + ");", null);
    }

    /**
     * 处理页面发来的一条消息（主线程）
     */
    private void handleMessage(String json) {
        JSONObject message;
        try {
            message = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // 页面对App调用的回复
        String responseId = message.optString("responseId");
        if (!TextUtils.isEmpty(responseId)) {
            // Because remove takes the entry out, each reply callback fires at most once, and an
            // unknown or repeated responseId is ignored.
            CallBackFunction callBack = responseCallbacks.remove(responseId);
            if (callBack != null) {
                callBack.onCallBack(message.optString("responseData"));
            }
            return;
        }
        // 页面的调用：有callbackId时把handler的结果回复给页面
        final String callbackId = message.optString("callbackId");
        CallBackFunction responseFunction = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                // A call without a callbackId expects no reply, so replying does nothing.
                if (TextUtils.isEmpty(callbackId)) {
                    return;
                }
                JSONObject response = new JSONObject();
                try {
                    response.put("responseId", callbackId);
                    response.put("responseData", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dispatchMessage(response);
            }
        };
        BridgeHandler handler = messageHandlers.get(message.optString("handlerName"));
        if (handler == null) {
            handler = defaultHandler;
        }
        // setDefaultHandler can set null, and then messages with no matching handler are dropped.
        if (handler != null) {
            handler.handler(message.optString("data"), responseFunction);
        }
    }

    /**
     * 页面可见的 window.AndroidBridge
     */
    public class AndroidBridge {
        @JavascriptInterface
        public void send(final String message) {
            // JavascriptInterface methods run on a WebView background thread. Posting keeps
            // handleMessage's map access and its evaluateJavascript calls on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(message);
                }
            });
        }
    }

    private class BridgeWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 每个新页面都要重新注入页面端的桥
            BridgeUtil.webViewLoadLocalJs(view, BRIDGE_JS);
            if (startupMessages != null) {
                List<JSONObject> messages = startupMessages;
                // The field is nulled before the loop, so each dispatchMessage below sends
                // directly instead of queueing again.
                startupMessages = null;
                for (JSONObject message : messages) {
                    dispatchMessage(message);
                }
            }
            // Posts true as event 4640 after every finished page load.
            Rxbus.getInstance().post(4640, true);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Every history update posts the new URL as event 4743.
            Rxbus.getInstance().post(4743, url);
        }
    }
}
