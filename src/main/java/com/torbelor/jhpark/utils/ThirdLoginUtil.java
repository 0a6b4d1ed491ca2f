/*
 * Starts a third-party login for one page request. Every entry point first posts the page's JSON
 * as event 4660, then asks the platform for authorization. QQ and Weibo go through ShareSDK and
 * share the listener set up in authorize. WeChat only sends an auth request and sets no listener
 * here. The context and JSON given to the constructor are reused by every call.
 */
package com.torbelor.jhpark.utils;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.model.ThirdLoginModel;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/**
 * 第三方登录：先把页面的登录状态发到4660，再向微信、QQ或微博请求授权。
 * QQ和微博的结果由4727（成功）或4729（失败、取消）回传页面，微信的结果经WXEntryActivity回到MainActivity。
 */
public class ThirdLoginUtil {
    private Context context;
    private String json;

    public ThirdLoginUtil(Context context, String json) {
        this.context = context;
        this.json = json;
    }

    /**
     * QQ登录
     */
    public void qqLogin() {
        Rxbus.getInstance().post(4660, json);
        // The type, 2 here and 3 for Weibo, goes into the ThirdLoginModel sent on success. The
        // action string is echoed in every result so the page can match it to its request.
        authorize(ShareSDK.getPlatform(QQ.NAME), "qqLogin", 2);
    }

    /**
     * 微信登录
     */
    public void wechatLogin() {
        Rxbus.getInstance().post(4660, json);
        IWXAPI api = WXAPIFactory.createWXAPI(context, GlobalSettings.WECHAT_APP_ID);
        api.registerApp(GlobalSettings.WECHAT_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state value is returned unchanged in WeChat's auth response.
        req.state = "jhpark_wechat_login";
        api.sendReq(req);
    }

    /**
     * 微博登录
     */
    public void weiboLogin() {
        Rxbus.getInstance().post(4660, json);
        authorize(ShareSDK.getPlatform(SinaWeibo.NAME), "weiboLogin", 3);
    }

    private void authorize(Platform platform, final String action, final int type) {
        platform.SSOSetting(false);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // On success, only the platform's stored user id goes back, bundled with the login
                // type and the original page JSON.
                ThirdLoginModel model = new ThirdLoginModel(type, json, platform.getDb().getUserId());
                Rxbus.getInstance().post(4727, new ResolveCallbackModel(action, GsonUtil.toJson(model)));
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Rxbus.getInstance().post(4729, new ResolveCallbackModel(action, "授权失败"));
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Rxbus.getInstance().post(4729, new ResolveCallbackModel(action, "授权取消"));
            }
        });
        // showUser(null) starts the authorization whose outcome reaches the listener above, so the
        // listener must be set before this call.
        platform.showUser(null);
    }
}
