/*
 * Connects JavaScript calls from a BridgeWebView to methods of JavascriptParse and sends their
 * outcome back to the page. registerHandler listens for "bridgeMessage", parses the JSON into a
 * BridgeMessageModel and uses reflection to invoke the JavascriptParse method whose name equals
 * the action. Methods without @ResolveInject are answered with success as soon as they return.
 * Methods with @ResolveInject are kept in bridgeMap by action until a result arrives on Rxbus
 * event 4727 (success) or 4729 (failure). The constructor sets up those listeners, which run on
 * the main thread, and unsubscribe releases them.
 */
package com.torbelor.jhpark.javascript;

import android.content.Context;
import android.text.TextUtils;

import com.torbelor.jhpark.annotation.ResolveInject;
import com.torbelor.jhpark.model.BridgeMessageModel;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.view.jsbridge.BridgeHandler;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;
import com.torbelor.jhpark.view.jsbridge.CallBackFunction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * 与JavaScript交互类
 */
public class JavascriptHandler {
    //页面上下文
    private Context context;
    //js容器
    private BridgeWebView webView;

    private Map<String, BridgeMessageModel> bridgeMap;
    //事件订阅，页面销毁时取消
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public JavascriptHandler(Context context, BridgeWebView webView) {
        this.context = context;
        this.webView = webView;
        bridgeMap = new HashMap<>();
        // Listening starts in the constructor, so results posted by JavascriptParse methods can be
        // caught as soon as registerHandler begins dispatching.
        initObservable();
    }

    /**
     * 监听事件回传
     */
    private void initObservable() {
        //请求成功
        subscriptions.add(Rxbus.getInstance().register(4727).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (bridgeMap.size() > 0) {
                    // A ResolveCallbackModel is matched to its pending message by action; any
                    // other payload is taken as the answer for every pending message, and each one
                    // is removed and resolved with that same object.
                    if (o instanceof ResolveCallbackModel) {
                        // remove rather than get, so each pending message is answered at most
                        // once; a result for an action with no entry is dropped.
                        BridgeMessageModel messageModel = bridgeMap.remove(((ResolveCallbackModel) o).getAction());
                        if (messageModel != null) {
                            messageModel.setCallbackData(((ResolveCallbackModel) o).getData());
                            success(messageModel);
                        }

                    } else {
                        Iterator<String> iterator = bridgeMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            BridgeMessageModel messageModel = bridgeMap.get(key);
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the map is drained inside the
                            // loop.
                            iterator.remove();
                            messageModel.setCallbackData(o);
                            success(messageModel);
                        }
                    }
                }

            }
        }));
        //请求失败
        subscriptions.add(Rxbus.getInstance().register(4729).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (bridgeMap.size() > 0) {
                    // Same matching and draining as the success listener, but each message goes to
                    // fail.
                    if (o instanceof ResolveCallbackModel) {
                        BridgeMessageModel messageModel = bridgeMap.remove(((ResolveCallbackModel) o).getAction());
                        if (messageModel != null) {
                            messageModel.setCallbackData(((ResolveCallbackModel) o).getData());
                            fail(messageModel);
                        }
                    } else {
                        Iterator<String> iterator = bridgeMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            BridgeMessageModel messageModel = bridgeMap.get(key);
                            iterator.remove();
                            messageModel.setCallbackData(o);
                            fail(messageModel);
                        }
                    }
                }

            }
        }));
    }

    /**
     * 取消事件订阅
     */
    public void unsubscribe() {
        subscriptions.unsubscribe();
    }

    /**
     * 请求成功
     *
     * @param model 对象实体
     */
    private void success(BridgeMessageModel model) {
        // JavaScript is called back only when the page sent a resolve value; the whole model,
        // callbackData included, is serialized as the argument to bridgeSuccessCallback, and its
        // reply is ignored.
        if (model != null && !TextUtils.isEmpty(model.getResolve())) {
            webView.callHandler("bridgeSuccessCallback", GsonUtil.toJson(model), new CallBackFunction() {

                @Override
                public void onCallBack(String data) {
                }

            });
        }
    }

    /**
     * 请求失败
     *
     * @param model 对象实体
     */
    private void fail(BridgeMessageModel model) {
        // Mirror of success: needs a reject value and calls bridgeFailCallback with the serialized
        // model.
        if (model != null && !TextUtils.isEmpty(model.getReject())) {
            webView.callHandler("bridgeFailCallback", GsonUtil.toJson(model), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        }
    }

    /**
     * 注册handler(方法名应与JS端一致)
     */
    public void registerHandler() {
        webView.registerHandler("bridgeMessage", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                BridgeMessageModel messageModel = GsonUtil.fromJson(data, BridgeMessageModel.class);
                // A new JavascriptParse is built for every incoming message, so its fields, such
                // as parsed share data or the login helper, do not carry over from one call to the
                // next.
                JavascriptParse javascriptParse = new JavascriptParse(context, webView);
                try {
                    // getDeclaredMethods returns only methods declared in JavascriptParse itself,
                    // not inherited ones, so only those can be reached by action name.
                    Method[] methodArray = javascriptParse.getClass().getDeclaredMethods();
                    //数据请求是否存在
                    boolean isExist = false;
                    for (Method method : methodArray) {
                        //取出成功和失败回调
                        ResolveInject resolveInject = method.getAnnotation(ResolveInject.class);
                        // The message must be stored before the invoke below, so that a result
                        // posted by the method can find its pending entry.
                        if (resolveInject != null && messageModel.getAction().equals(method.getName())) {
                            //保存回调动作
                            bridgeMap.put(messageModel.getAction(), messageModel);
                        }
                        if (messageModel.getAction().equals(method.getName())) {
                            isExist = true;
                            // String data is passed unchanged; any other JSON value is turned back
                            // into JSON text, because every target method takes one String. For
                            // example "abc" arrives as abc, and an object arrives as its JSON
                            // text.
                            if (messageModel.getData() instanceof String) {
                                method.invoke(javascriptParse, messageModel.getData().toString());
                            } else {
                                method.invoke(javascriptParse, GsonUtil.toJson(messageModel.getData()));
                            }
                            // Without @ResolveInject the call counts as finished once invoke
                            // returns, so success is sent at once.
                            if (resolveInject == null) {
                                success(messageModel);
                            }
                        }

                    }
                    // An action that matches no method fails at once.
                    if (!isExist) {
                        fail(messageModel);
                    }
                } catch (Exception e) {
                    // An exception thrown by reflection or by the method also fails the message;
                    // an annotated message that was already stored stays in bridgeMap until a
                    // later event removes it.
                    e.printStackTrace();
                    fail(messageModel);
                }
            }

        });
    }

}
