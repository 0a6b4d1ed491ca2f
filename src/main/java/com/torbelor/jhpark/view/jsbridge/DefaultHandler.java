/*
 * Replies to bridge messages that match no handler with a fixed text, ignoring their data; with no
 * callback, it does nothing.
 */
package com.torbelor.jhpark.view.jsbridge;

/**
 * 页面消息没有指定（已注册的）handler时的处理：回复一条固定文字
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("DefaultHandler response data");
        }
    }
}
