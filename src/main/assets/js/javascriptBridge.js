// 页面端的JS桥：window.WebViewJavascriptBridge，经 window.AndroidBridge.send(json) 发消息给App。
// App每次页面加载完都会注入本脚本，已存在时不再重复定义。
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var messageHandlers = {};
    var responseCallbacks = {};
    var uniqueId = 1;

    // 桥上的data一律是字符串
    function toText(data) {
        if (data === undefined || data === null) {
            return '';
        }
        return typeof data === 'string' ? data : JSON.stringify(data);
    }

    function send(message) {
        window.AndroidBridge.send(JSON.stringify(message));
    }

    // 调用App注册的handler，App回复时调用responseCallback(responseData)
    function callHandler(handlerName, data, responseCallback) {
        var message = {handlerName: handlerName, data: toText(data)};
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        send(message);
    }

    // 注册供App调用的handler：handler(data, responseCallback)
    function registerHandler(handlerName, handler) {
        messageHandlers[handlerName] = handler;
    }

    // App发来的消息：对页面调用的回复，或App对页面handler的调用
    function handleMessageFromNative(messageJSON) {
        var message = JSON.parse(messageJSON);
        if (message.responseId) {
            var responseCallback = responseCallbacks[message.responseId];
            if (responseCallback) {
                delete responseCallbacks[message.responseId];
                responseCallback(message.responseData);
            }
            return;
        }
        var callbackId = message.callbackId;
        var reply = function (responseData) {
            if (callbackId) {
                send({responseId: callbackId, responseData: toText(responseData)});
            }
        };
        var handler = messageHandlers[message.handlerName];
        if (handler) {
            handler(message.data, reply);
        }
    }

    window.WebViewJavascriptBridge = {
        callHandler: callHandler,
        registerHandler: registerHandler,
        _handleMessageFromNative: handleMessageFromNative
    };

    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady', false, false);
    document.dispatchEvent(readyEvent);
})();
