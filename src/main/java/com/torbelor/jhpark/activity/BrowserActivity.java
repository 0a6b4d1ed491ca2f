/*
 * Hosts a JS-bridge WebView page and carries out native actions the page asks for. On start it
 * stores the token and id from the intent, asks for location permission, and loads the intent's
 * "url" whether or not the permission is granted. Bridge handlers cover closing, Alipay and WeChat
 * payment, sharing, the user id, authorization and mini programs. Results go back to the page
 * asynchronously through its "callback" handler, not through the bridge's own reply function.
 * Rxbus events update the title, token and close button, and carry the Alipay result from its
 * worker thread to the main thread. The fields token, payParms, payType and share are shared
 * between the handlers.
 */
package com.torbelor.jhpark.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.sdk.app.PayTask;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.torbelor.jhpark.R;
import com.torbelor.jhpark.annotation.ActivityInject;
import com.torbelor.jhpark.base.BaseWebViewActivity;
import com.torbelor.jhpark.http.manager.RetrofitManager;
import com.torbelor.jhpark.model.AppletParam;
import com.torbelor.jhpark.model.PayModel;
import com.torbelor.jhpark.model.PayOrderModel;
import com.torbelor.jhpark.model.PayResultModel;
import com.torbelor.jhpark.model.ShareModel;
import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.utils.ToastUtil;
import com.torbelor.jhpark.view.SharePopupWindow;
import com.torbelor.jhpark.view.jsbridge.BridgeHandler;
import com.torbelor.jhpark.view.jsbridge.BridgeUtil;
import com.torbelor.jhpark.view.jsbridge.CallBackFunction;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The page drives the native side by handler name, and native results return to it as a JSON or
 * plain string passed to the page's "callback" handler.
 */
@ActivityInject(contentViewId = R.layout.activity_browser)
public class BrowserActivity extends BaseWebViewActivity {

    /**
     * Shown only while the WebView has back history, so the user can leave the whole page stack
     * with one tap.
     */
    private LinearLayout closeLayout;
    private TextView titleTextView;

    /**
     * Set to true when order signing fails with a 401 and the login page is loaded; set back to
     * false when a payment result is delivered or the page calls authorizeApp.
     */
    private boolean isPay = false;

    /**
     * 1 selects Alipay and 2 selects WeChat. It is set by the pay handler that started the
     * payment. paySign uses it to choose the pay path, and onNewIntent forwards a result only when
     * it is 2.
     */
    private int payType = 1;

    public SharePopupWindow sharePopupWindow;

    /**
     * Starts as the intent's "token" extra and is replaced by event 4753. authorize and the 4640
     * handler pass it to the page. It is mirrored in SpUtil under "token".
     */
    private String token;

    /**
     * Raw data from the last aliPay or wechatPay bridge call; paySign parses it again as a
     * PayOrderModel.
     */
    private String payParms;

    /**
     * Last share payload from the page. While it is null, initShare shares only the current page
     * URL as text.
     */
    private ShareModel share;

    /**
     * Local asset route for the login/authorize page. It is loaded when there is no token and when
     * order signing returns a 401.
     */
    private String loginUrl = "file:///android_asset/dist/index.html#/authorize";

    private String jsUrl = "file:///android_asset/dist/js/";


    @Override
    public void initView() {
        // The base setup runs first; every step below uses the inherited webView.
        super.initView();
        titleTextView = findViewById(R.id.toolbar_title);
        closeLayout = findViewById(R.id.browser_close);

        // The token and id are also written to SpUtil; getUserID reads "id" back from there rather
        // than from the intent.
        token = getIntent().getStringExtra("token");
        SpUtil.setString("token", token);
        SpUtil.setString("id", getIntent().getStringExtra("id"));

        // Both permission outcomes load the intent's URL, so the page opens either way; only a
        // denial shows a toast first.
        granted();
        registerJsHandler();
        initObservable();

        // The popup reports an item index, which initShare maps to a platform (0 to 4).
        sharePopupWindow = new SharePopupWindow(this);
        sharePopupWindow.setOnItemClickListener(new SharePopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                initShare(position);
            }
        });
    }

    /**
     * Each subscription is added to the inherited subscriptions collection. Events are observed on
     * the main thread because every handler touches views or the WebView.
     */
    private void initObservable() {
        // Event 4743: refreshes the close button from the WebView's current back history.
        subscriptions.add(Rxbus.getInstance().register(4743).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String o) {

                if (webView != null && webView.canGoBack()) {
                    closeLayout.setVisibility(View.VISIBLE);
                } else {
                    closeLayout.setVisibility(View.GONE);
                }
            }
        }));

        subscriptions.add(Rxbus.getInstance().register(4640).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean o) {
                if (webView != null && !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().startsWith("http") && webView.getUrl().indexOf("Authorization/OAuth2/authorize") > -1) {
                    webView.callHandler("load", token, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                        }
                    });
                }
            }
        }));
        // Event 4753: a new token replaces both the field and the stored copy, so later authorize
        // calls send the new value.
        subscriptions.add(Rxbus.getInstance().register(4753).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                token = s;
                SpUtil.setString("token", s);
            }
        }));
        // Event 4745: the string becomes the toolbar title.
        subscriptions.add(Rxbus.getInstance().register(4745).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                titleTextView.setText(s);
            }
        }));

        // Event 4752 carries the raw Alipay result map from aliPay's worker thread. It is wrapped
        // in a PayResultModel, serialized to JSON and handed to the page's "callback" on the main
        // thread.
        subscriptions.add(Rxbus.getInstance().register(4752).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Map<String, String>>() {
            @Override
            public void call(Map<String, String> result) {
                PayResultModel resultModel = new PayResultModel(result);
                webView.callHandler("callback", GsonUtil.toJson(resultModel), new CallBackFunction() {

                    @Override
                    public void onCallBack(String data) {

                    }
                });
                isPay = false;
            }
        }));
    }

    /**
     * Uses the Grant library for fine and coarse location. Its callbacks fire only after
     * onRequestPermissionsResult forwards the system result to notifyPermissionsChange.
     */
    private void granted() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        // A null or empty "url" extra leaves the WebView blank.
                        String url = getIntent().getStringExtra("url");
                        if (!TextUtils.isEmpty(url)) {
                            webView.loadUrl(url);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        Toast.makeText(BrowserActivity.this, "请开启定位权限", Toast.LENGTH_SHORT).show();
                        String url = getIntent().getStringExtra("url");
                        if (!TextUtils.isEmpty(url)) {
                            webView.loadUrl(url);
                        }
                    }
                });
    }

    /**
     * Handler names must match what the page calls. The bridge's CallBackFunction is ignored in
     * every handler; replies go out later through callHandler.
     */
    private void registerJsHandler() {
        // 注册关闭处理
        webView.registerHandler("closeWindow", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                finish();
            }
        });
        //注册支付宝支付处理
        webView.registerHandler("aliPay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The request is kept in payParms so paySign can sign the same order again. The
                // same data is also used directly as the Alipay order string.
                payParms = data;
                payType = 1;
                aliPay(data);
            }
        });
        //注册微信支付处理
        webView.registerHandler("wechatPay", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                payParms = data;
                payType = 2;
                // Here the data must be PayModel JSON; wechatPay parses it and rejects it if there
                // is no prepayid.
                wechatPay(data);
            }
        });
        //注册分享处理
        webView.registerHandler("share", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                share(data);
            }
        });
        //注册获取用户ID处理
        webView.registerHandler("getUserID", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                getUserID();
            }
        });
        //注册登录授权处理
        webView.registerHandler("authorizeApp", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Clears isPay before handing the stored token to the page or opening the login
                // page.
                isPay = false;
                authorize();
            }
        });
        //注册打开小程序
        webView.registerHandler("launcherMiniProgram", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                launcherMiniProgram(data);
            }
        });
    }

    public void launcherMiniProgram(String params) {
        // Expects JSON with appid and path fields, which are mapped onto AppletParam.
        AppletParam param = GsonUtil.fromJson(params, AppletParam.class);
        CommonUtil.launcherMiniProgram(this, param.appid, param.path);
    }

    /**
     * Posts the saved payParms as a PayOrderModel to the server's orderPay endpoint and routes the
     * returned signature by payType. The last observeOn decides the thread, so onNext and onError
     * run on the main thread, where the WebView is used.
     */
    public void paySign() {
        PayOrderModel model = GsonUtil.fromJson(payParms, PayOrderModel.class);

        RetrofitManager.builder()
                .build()
                .orderPay(model)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        // A 401 is detected by a substring of the error message. In that case the
                        // login page is loaded and isPay records that the payment was interrupted.
                        if (t.getMessage().indexOf("401") > -1) {
                            isPay = true;
                            webView.loadUrl(loginUrl);
                        }
                    }

                    @Override
                    public void onNext(String sign) {
                        if (payType == 1) {
                            // The Alipay signature arrives as a quoted JSON string. For example,
                            // "\"a=1&b=2\"" becomes a=1&b=2 before it is used as the order info.
                            sign = sign.replace("\"", "");
                            aliPay(sign);
                        } else {
                            // For WeChat, the whole response is passed on and parsed there as
                            // PayModel JSON.
                            wechatPay(sign);
                        }
                    }
                });
    }

    /**
     * 支付宝支付
     */
    public void aliPay(final String orderInfo) {
        // A null or empty order string only shows an error toast; no payment starts.
        if (orderInfo == null || TextUtils.isEmpty(orderInfo)) {
            Toast.makeText(this, "支付发生错误，请重新支付", Toast.LENGTH_SHORT).show();
            return;
        }
        // payV2 returns the result map synchronously, so it runs on a new thread. The map reaches
        // the page through event 4752, which initObservable delivers on the main thread.
        final Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(BrowserActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Rxbus.getInstance().post(4752, result);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void wechatPay(String sign) {
        // A parse result that is null, or one without a prepayid, stops here with a toast before
        // anything is sent to WeChat.
        PayModel model = GsonUtil.fromJson(sign, PayModel.class);
        if (model == null || model.prepayid == null) {
            Toast.makeText(this, "支付出现异常", Toast.LENGTH_SHORT).show();
            return;
        }
        SpUtil.setInt("wechat_pay", 1);
        try {
            // The app id comes from each order. It is used to create and register the API and is
            // also stored in GlobalSettings.WECHAT_APP_ID.
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, model.appid);

            // 将该app注册到微信
            msgApi.registerApp(model.appid);
            GlobalSettings.WECHAT_APP_ID = model.appid;
            PayReq request = new PayReq();
            request.appId = model.appid;
            request.partnerId = model.partnerid;
            request.prepayId = model.prepayid;
            request.nonceStr = model.noncestr;
            request.timeStamp = model.timestamp;
            // Fixed package value of the WeChat app-pay request; every other field comes from the
            // server's PayModel.
            request.packageValue = "Sign=WXPay";
            request.sign = model.sign;
            // No result comes back from this call. onNewIntent later passes a "payResult" extra to
            // the page when payType is 2.
            msgApi.sendReq(request);
        } catch (Exception e) {
            // Any failure while building or sending the request is reported in the log and as a
            // toast; nothing goes to the page.
            Log.e("PAY_GET", "异常：" + e.getMessage());
            Toast.makeText(this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only stores the payload and shows the popup; the actual share happens when the user picks an
     * item in initShare.
     */
    public void share(String data) {
        share = GsonUtil.fromJson(data, ShareModel.class);
        sharePopupWindow.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
    }

    private void initShare(int position) {
        Platform platform = null;
        Platform.ShareParams sp = new Platform.ShareParams();
        String url = webView.getUrl();
        switch (position) {
            case 0:
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                if (share != null) {
                    sp.setText(share.getTitle() + share.getUrl());
                } else {
                    sp.setText(url);
                }
                break;
            case 1:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                if (share != null) {
                    sp.setTitle(share.getTitle());
                    sp.setText(share.getContent());
                    sp.setUrl(share.getUrl());
                } else {
                    sp.setText(url);
                }
                break;
            case 2:
                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                if (share != null) {
                    sp.setTitle(share.getTitle());
                    sp.setText(share.getContent());
                    sp.setUrl(share.getUrl());
                } else {
                    sp.setText(url);
                }
                break;
            case 3:
                platform = ShareSDK.getPlatform(QQ.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                if (share != null) {
                    sp.setTitle(share.getTitle());
                    sp.setText(share.getContent());
                    sp.setTitleUrl(share.getUrl());
                } else {
                    sp.setText(url);
                }
                break;
            case 4:
                platform = ShareSDK.getPlatform(QZone.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                if (share != null) {
                    sp.setTitle(share.getTitle());
                    sp.setText(share.getContent());
                    sp.setTitleUrl(share.getUrl());
                } else {
                    sp.setText(url);
                }
                break;
        }
        // The image is added for any platform when the payload has a non-empty image URL.
        if (share != null && !TextUtils.isEmpty(share.getImageUrl())) {
            sp.setImageUrl(share.getImageUrl());
        }
        platform.SSOSetting(false);  //设置有客户端分享
        // Every outcome closes the popup; only success also shows a toast.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                sharePopupWindow.dismiss();
            }

            @Override
            public void onComplete(Platform platform, int arg1, HashMap<String, Object> arg2) {
                ToastUtil.showToast(BrowserActivity.this, "分享成功");
                sharePopupWindow.dismiss();
            }

            @Override
            public void onCancel(Platform platform, int arg2) {
                sharePopupWindow.dismiss();
            }
        });
        platform.share(sp);
        // The popup is also closed right after the share starts, before any listener result.
        sharePopupWindow.dismiss();
    }

    /**
     * Returns {"ID": <stored id>} as JSON through the page's "callback", using the id that
     * initView saved from the intent.
     */
    private void getUserID() {
        Map<String, String> map = new HashMap<>();
        map.put("ID", SpUtil.getString("id"));
        webView.callHandler("callback", GsonUtil.toJson(map), new CallBackFunction() {

            @Override
            public void onCallBack(String data) {

            }
        });
    }

    /**
     * With a token, the token is sent to the page. After 1000 ms the WebView history is cleared
     * and the close button is refreshed; with no back history left, it hides. Without a token, the
     * local login page is loaded instead.
     */
    private void authorize() {
        if (!TextUtils.isEmpty(token)) {
            webView.callHandler("callback", token, new CallBackFunction() {

                @Override
                public void onCallBack(String data) {

                }
            });
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                    if (webView != null && webView.canGoBack()) {
                        closeLayout.setVisibility(View.VISIBLE);
                    } else {
                        closeLayout.setVisibility(View.GONE);
                    }
                }
            }, 1000);
        } else {
            webView.loadUrl(loginUrl);
        }
    }

    /**
     * Dispatches the toolbar's back, close and share views by id. Close tells the page before
     * finishing, and share reopens the popup with whatever payload was stored last.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.browser_back:
                onBackPressed();
                break;
            case R.id.browser_close:
                closeWindow();
                finish();
                break;
            case R.id.browser_share:
                sharePopupWindow.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the local authorize page, when the OAuth2 page sits just before it in history, going
        // back two steps skips the redirect page. For example, history [A,
        // .../Authorization/OAuth2/authorize, ...#/authorize] gives true, and history.go(-2) lands
        // on A.
        if (webView.getUrl().indexOf("#/authorize") > -1 && isGo2Back()) {
            webView.loadUrl("javascript:history.go(-2)");
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left, the page's closeWindowCallback is notified before the activity
            // finishes.
            closeWindow();
            finish();
        }
    }

    private void closeWindow() {
        webView.callHandler("closeWindowCallback", "", new CallBackFunction() {

            @Override
            public void onCallBack(String data) {

            }
        });
    }

    /**
     * Removes session cookies and then all cookies. API 21 and above persists the change with
     * flush; older versions use CookieSyncManager, whose createInstance must run before
     * getInstance.
     */
    @SuppressWarnings("deprecation")
    private void delSession() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//版本号
            cookieManager.removeSessionCookies(null);
            //清除所有Cookie
            cookieManager.removeAllCookie();
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Scans the whole history and keeps the last index of each marker; both start at 0. Example:
     * markers at 1 and 2 give 1 + 1 == 2, true. If neither marker is found, 0 + 1 != 0, so the
     * result is false.
     */
    private boolean isGo2Back() {
        int authorizeIndex = 0;
        int oauthIndex = 0;
        WebBackForwardList history = webView.copyBackForwardList();
        if (history != null) {
            for (int i = 0; i < history.getSize(); i++) {
                System.out.println("history:" + history.getItemAtIndex(i));
                if (history.getItemAtIndex(i).getUrl().indexOf("#/authorize") > -1) {
                    authorizeIndex = i;
                }
                if (history.getItemAtIndex(i).getUrl().indexOf("Authorization/OAuth2/authorize") > -1) {
                    oauthIndex = i;
                }
            }
        }
        return oauthIndex + 1 == authorizeIndex;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so its extras are the ones read below.
        setIntent(intent);
        // 100 is the default when the extra is absent, so only intents that carry payResult are
        // forwarded, and only after a WeChat payment. For example, payResult 0 with payType 2
        // sends "0" to the page.
        int payResult = getIntent().getIntExtra("payResult", 100);
        if (payResult != 100 && payType == 2) {
            webView.callHandler("callback", "" + payResult, new CallBackFunction() {

                @Override
                public void onCallBack(String data) {

                }
            });
            isPay = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The inherited toLoadJs and toLoadConfigJs scripts are injected again on every resume,
        // including a return from the payment or share apps.
        BridgeUtil.webViewLoadLocalJs(webView, toLoadJs);
        BridgeUtil.webViewLoadLocalJs(webView, toLoadConfigJs);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The location request in granted() loads the page only when its result is forwarded.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
