/*
 * Implements the actions that JavaScript calls through the bridge; JavascriptHandler picks a
 * method by name, and each public method takes one String holding raw text or JSON. Some methods
 * act directly: they start activities, change window brightness or the status bar, copy to the
 * clipboard, vibrate, or update push settings in SpUtil and JPush. Others pass the work on by
 * posting to Rxbus with numeric event codes. Methods with @ResolveInject leave the JavaScript call
 * pending until a result is posted on event 4727; getVersion and getHotUpdateVersion post theirs
 * at once. Sharing keeps the parsed Share in a field, shows SharePopupWindow, and builds the
 * platform parameters when an item is clicked.
 */
package com.torbelor.jhpark.javascript;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alipay.sdk.app.PayTask;
import com.android.zxing.CaptureActivity;
import com.torbelor.jhpark.R;
import com.torbelor.jhpark.activity.BrowserActivity;
import com.torbelor.jhpark.activity.CreateGestureActivity;
import com.torbelor.jhpark.annotation.ResolveInject;
import com.torbelor.jhpark.http.entity.Share;
import com.torbelor.jhpark.model.AppUrlModel;
import com.torbelor.jhpark.model.AppletParam;
import com.torbelor.jhpark.model.MapModel;
import com.torbelor.jhpark.model.PayModel;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.CacheUtil;
import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.utils.StatusBarUtil;
import com.torbelor.jhpark.utils.ThirdLoginUtil;
import com.torbelor.jhpark.utils.ToastUtil;
import com.torbelor.jhpark.view.SharePopupWindow;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 该类实现与JS交互的具体方法
 */
public class JavascriptParse {
    /**
     * Used as a Context and, by several methods, cast to Activity, so those actions need an
     * Activity here.
     */
    private Context context;
    private BridgeWebView webView;
    /**
     * Replaced by each login method with a helper built from that call's JSON.
     */
    private ThirdLoginUtil thirdLoginUtil;
    /**
     * 分享操作
     */
    public SharePopupWindow sharePopupWindow;

    /**
     * Set by share() and read in initShare, so share() must run before a popup item is clicked.
     */
    private Share share;

    /**
     * 图片缓存结果回传
     */
    private Handler handler = new Handler() {
        // A message with what == 1 becomes a success result for the imageCacheAccess action,
        // carrying msg.obj's string form; other codes are ignored. The no-argument Handler
        // constructor binds to the looper of the thread that builds this object.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Rxbus.getInstance().post(4727, new ResolveCallbackModel("imageCacheAccess", msg.obj.toString()));
            }
        }
    };

    public JavascriptParse(Context context, BridgeWebView webView) {
        this.context = context;
        this.webView = webView;
        // The share popup is created here, so every JavascriptParse that the bridge builds creates
        // one, whether or not it shares.
        init();
    }


    /**
     * 初始化分享
     */
    private void init() {
        sharePopupWindow = new SharePopupWindow(context);
        sharePopupWindow.setOnItemClickListener(new SharePopupWindow.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                initShare(position);
            }
        });
    }

    /**
     * 分享到第三方
     *
     * @param position
     */
    private void initShare(int position) {
        Platform.ShareParams sp = new Platform.ShareParams();
        Platform platform = null;

        String url;
        // Absolute links are shared as given; otherwise only the text between the first and second
        // '#' is kept and appended to a fixed mobile share base after '#'. For example
        // "index#/detail?id=5" becomes the base plus "#/detail?id=5".
        if(share.getUrl().startsWith("http")) {
            url = share.getUrl();
        }else{
            url = "http://share.example/mobileweb/#" + share.getUrl().split("#")[1];
        }
        // Positions 0 to 4 are the popup items in order: Weibo gets title plus link as plain text,
        // WeChat friends and Moments carry the link in setUrl, and QQ and QZone carry it in
        // setTitleUrl.
        switch (position) {
            case 0://新浪微博
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                sp.setText(share.getTitle() + url);
                break;
            case 1://微信好友
                platform = ShareSDK.getPlatform(Wechat.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(share.getTitle());
                sp.setText(share.getContent());
                sp.setUrl(url);
                break;
            case 2://朋友圈
                platform = ShareSDK.getPlatform(WechatMoments.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(share.getTitle());
                sp.setText(share.getContent());
                sp.setUrl(url);
                break;
            case 3://QQ好友
                platform = ShareSDK.getPlatform(QQ.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(share.getTitle());
                sp.setText(share.getContent());
                sp.setTitleUrl(url);
                break;
            case 4://QQ空间
                platform = ShareSDK.getPlatform(QZone.NAME);
                sp.setShareType(Platform.SHARE_WEBPAGE);
                sp.setTitle(share.getTitle());
                sp.setText(share.getContent());
                sp.setTitleUrl(url);
                break;
        }
        // A logo URL, when given, becomes the share image; otherwise the bundled app icon is
        // decoded and attached as bitmap data.
        if(!TextUtils.isEmpty(share.getLogo())) {
            sp.setImageUrl(share.getLogo());
        }else{
            sp.setImageData(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        }
        // 关闭sso授权
        platform.SSOSetting(false);
        // Every outcome closes the popup; only success also shows a toast.
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
                // 分享成功
                ToastUtil.showToast(context, "分享成功");
                sharePopupWindow.dismiss();
            }

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                // 分享失败
                sharePopupWindow.dismiss();
            }

            @Override
            public void onCancel(Platform arg0, int arg1) {
                // 分享取消
                sharePopupWindow.dismiss();
            }
        });
        // 执行图文分享
        platform.share(sp);
        // The popup is also closed right after the share is requested, without waiting for the
        // listener.
        sharePopupWindow.dismiss();
    }


    /**
     * 分享
     */
    public void share(String json) {
        share = GsonUtil.fromJson(json, Share.class);
        sharePopupWindow.showAtLocation(webView, Gravity.BOTTOM, 0, 0);
        // After showing the popup, the same popup instance is posted on event 4741 for other
        // listeners.
        Rxbus.getInstance().post(4741,sharePopupWindow);
    }


    /**
     * 注册极光推送
     */
    public void jpushRegister(String json) {
        // jpush注册别名
        Random random = new Random();
        // A random sequence from 1 to 1000 is saved under uuid, so jpushRemove later has a
        // positive value to pass when deleting the alias.
        int sequence = random.nextInt(1000) + 1;
        SpUtil.setInt("uuid", sequence);
        String alias = json;
        // Aliases that arrive in scientific notation are expanded to plain digits: "1.2345E7"
        // becomes "12345000". Other strings are used unchanged.
        if (json.matches("-?[\\d.]+[eE][-+]?\\d+")) {
            BigDecimal bd = new BigDecimal(json); // 待转换的科学计数法
            alias = bd.toPlainString(); // 转换之后的字符串
        }
        JPushInterface.setAlias(context, sequence, alias);
    }

    /**
     * 是否显示模态框
     * @param json
     */
    public void isShowModal(String json){
        Rxbus.getInstance().post(4643, json);
    }

    /**
     * 注册极光推送tag
     */
    public void jpushRegisterTag(String tag) {
        Random random = new Random();
        // Same sequence scheme as the alias, saved under tag_uuid for jpushRemove.
        int sequence = random.nextInt(1000) + 1;
        SpUtil.setInt("tag_uuid", sequence);
        // A comma-separated list becomes a set, so duplicates collapse: "a,b,a" sets the tags {a,
        // b}. A null or empty string clears all tags instead.
        if (!TextUtils.isEmpty(tag)) {
            Set<String> tags = new HashSet<>();
            String[] tagNames = tag.split(",");
            for (String str : tagNames) {
                tags.add(str);
            }
            JPushInterface.setTags(context, sequence, tags);
        } else {
            JPushInterface.cleanTags(context, sequence);
        }
    }

    /**
     * 极光接收消息开关
     */
    public void jpush(String flag) {
        // Only the exact string "true" resumes push; anything else, null included, stops it. The
        // stored is_receive flag is set to the opposite of the argument.
        if ("true".equals(flag)) {
            SpUtil.setBoolean("is_receive", false);
            JPushInterface.resumePush(context);
        } else {
            SpUtil.setBoolean("is_receive", true);
            JPushInterface.stopPush(context);
        }
    }

    /**
     * 退出登录时取消极光推送
     */
    public void jpushRemove(String json) {
        // Removal runs only for a positive stored sequence; the argument is not used.
        if (SpUtil.getInt("uuid") > 0) {
            JPushInterface.deleteAlias(context, SpUtil.getInt("uuid"));
        }
        if (SpUtil.getInt("tag_uuid") > 0) {
            JPushInterface.cleanTags(context, SpUtil.getInt("tag_uuid"));
        }
    }

    /**
     * 打开地图
     */
    public void gotoMap(String json) {
        System.out.println(json);
        MapModel model = GsonUtil.fromJson(json, MapModel.class);
        CommonUtil.gotoMap(context, model.getAddress());
    }

    /**
     * 打开第三方小程序
     */
    public void launcherMiniProgram(String json) {
        AppletParam para = GsonUtil.fromJson(json, AppletParam.class);
        CommonUtil.launcherMiniProgram(context, para.appid, para.path);
    }

    /**
     * 返回版本号
     */
    @ResolveInject
    public void getVersion(String json) {
        System.out.println("getVersion");
        // The result is posted straight on 4727 with action getVersion, which matches the entry
        // JavascriptHandler stored before calling this method.
        String version = CommonUtil.getVersionName(context);
        ResolveCallbackModel model = new ResolveCallbackModel("getVersion", version);
        Rxbus.getInstance().post(4727, model);
    }

    /**
     * 热更新版本号
     * @param json
     */
    @ResolveInject
    public void getHotUpdateVersion(String json) {
        System.out.println("getVersion");
        // Same pattern as getVersion, keyed by getHotUpdateVersion and carrying
        // CommonUtil.getHotVersion().
        ResolveCallbackModel model = new ResolveCallbackModel("getHotUpdateVersion", CommonUtil.getHotVersion());
        Rxbus.getInstance().post(4727, model);
    }

    /**
     * 检查更新
     */
    public void checkNewVersion(String json) {
        // Only raises event 4630 with an empty payload; the argument is not used.
        Rxbus.getInstance().post(4630, "");
    }

    /**
     * QQ登录
     */
    @ResolveInject
    public void qqLogin(String json) {
        // The helper gets the raw JSON; the JavaScript call stays pending in JavascriptHandler
        // until something posts to event 4727 or 4729. The two methods below work the same way.
        thirdLoginUtil = new ThirdLoginUtil(context, json);
        thirdLoginUtil.qqLogin();
    }

    /**
     * 微信登录
     */
    @ResolveInject
    public void wechatLogin(String json) {
        thirdLoginUtil = new ThirdLoginUtil(context, json);
        thirdLoginUtil.wechatLogin();
    }

    /**
     * 微博登录
     */
    @ResolveInject
    public void weiboLogin(String json) {
        thirdLoginUtil = new ThirdLoginUtil(context, json);
        thirdLoginUtil.weiboLogin();
    }

    /**
     * 支付宝支付
     */
    @ResolveInject
    public void aliPay(String json) {
        final PayModel aliPayModel = GsonUtil.fromJson(json, PayModel.class);
        // Without a sign string no payment is attempted; a toast is shown and nothing is posted,
        // so the JavaScript call stays pending.
        if (aliPayModel == null || TextUtils.isEmpty(aliPayModel.aliSign)) {
            Toast.makeText(context, "支付发生错误，请重新支付", Toast.LENGTH_SHORT).show();
            return;
        }
        // id is copied from BindTableID before the model is posted.
        aliPayModel.id = aliPayModel.BindTableID;
        Runnable payRunnable = new Runnable() {
            // Runs on its own thread because payV2 returns only when payment ends; the result map
            // is then attached and the model posted on 4661.
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask((Activity) context);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(aliPayModel.aliSign, true);
                aliPayModel.result = result;
                Rxbus.getInstance().post(4661, aliPayModel);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * 微信支付
     */
    @ResolveInject
    public void wechatPay(String json) {
        PayModel wechatPayModel = GsonUtil.fromJson(json, PayModel.class);
        // A missing model or prepayid shows a toast and posts nothing.
        if (wechatPayModel == null || wechatPayModel.prepayid == null) {
            Toast.makeText(context, "支付出现异常", Toast.LENGTH_SHORT).show();
        } else {
            wechatPayModel.id = wechatPayModel.BindTableID;
            // The wechat_pay flag is reset to 0 before the request goes out.
            SpUtil.setInt("wechat_pay", 0);
            try {
                IWXAPI api = WXAPIFactory.createWXAPI(context, wechatPayModel.appid);
                api.registerApp(wechatPayModel.appid);
                // The app id is also stored in GlobalSettings.WECHAT_APP_ID, where other code can
                // read it after this call.
                GlobalSettings.WECHAT_APP_ID = wechatPayModel.appid;
                PayReq req = new PayReq();
                req.appId = wechatPayModel.appid;
                req.partnerId = wechatPayModel.partnerid;
                req.prepayId = wechatPayModel.prepayid;
                req.nonceStr = wechatPayModel.noncestr;
                req.timeStamp = wechatPayModel.timestamp;
                req.packageValue = "Sign=WXPay";
                req.sign = wechatPayModel.sign;
                // The model is posted on 4664 before sendReq, so listeners already have it when
                // the WeChat request is sent.
                Rxbus.getInstance().post(4664, wechatPayModel);
                api.sendReq(req);
            } catch (Exception e) {
                Log.e("PAY_GET", "异常：" + e.getMessage());
                Toast.makeText(context, "异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 启动App时开关手势密码
     */
    public void gesture(String type) {
        // Only the exact string "true" turns the gesture on; if no gesture password is cached
        // (null or zero bytes), the user is sent to CreateGestureActivity to create one.
        if ("true".equals(type)) {
            SpUtil.setBoolean("is_gusture", true);
            byte[] result = CacheUtil.get(context).getAsBinary("gesture_password");
            if (result == null || result.length == 0) {
                ToastUtil.showToast(context, "请设置手势密码");
                context.startActivity(new Intent(context, CreateGestureActivity.class));
            }
        } else {
            SpUtil.setBoolean("is_gusture", false);
        }
    }

    /**
     * 返回token
     */
    public void setToken(String token) {
        SpUtil.setString("token", token);
        // The token is saved first, then broadcast on 4753.
        Rxbus.getInstance().post(4753, token);
    }

    /**
     * 修改手势密码
     */
    public void modifyGusture(String json) {
        Intent intent = new Intent(context, CreateGestureActivity.class);
        // Unlike the first-time path in gesture, this start passes the extra flag=1.
        intent.putExtra("flag", 1);
        context.startActivity(intent);
    }

    /**
     * 清除缓存
     */
    public void clearCache(String json) {
        CommonUtil.clearCache(context);
    }

    /**
     * 提供给Js调用安卓下载的方法
     */
    public void download(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW instead of downloading it in this
        // process.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * 获取定位
     */
    @ResolveInject
    public void getLocation(String json) {
        // Only posts event 4642; the JavaScript call stays pending until a result is posted on
        // 4727 or 4729.
        Rxbus.getInstance().post(4642, "location");
    }

    /**
     * 未读数接口
     *
     * @param count
     */
    public void noReadCount(String count) {
        Rxbus.getInstance().post(4659, count);

    }

    /**
     * 扫一扫
     *
     * @param json
     */
    @ResolveInject
    public void scan(String json) {
        Intent intent = new Intent(context, CaptureActivity.class);
        // The raw argument becomes the intent's data URI, and the result returns to the Activity
        // with request code 4737.
        intent.setData(Uri.parse(json));
        ((Activity) context).startActivityForResult(intent, 4737);
    }

    /**
     * 在app里打开链接
     *
     * @param url
     */
    public void openUrlAPP(String url) {
        // Takes a plain URL, unlike openUrl, which takes JSON with url, token and id.
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * 打开URL
     *
     * @param json
     */
    public void openUrl(String json) {
        AppUrlModel model = GsonUtil.fromJson(json, AppUrlModel.class);
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", model.getUrl());
        intent.putExtra("token", model.getToken());
        String id = model.getId();
        // Ids in scientific notation are expanded to plain digits, as in jpushRegister; null and
        // other ids are passed through unchanged.
        if (id != null && id.matches("-?[\\d.]+[eE][-+]?\\d+")) {
            BigDecimal bd = new BigDecimal(id); // 待转换的科学计数法
            id = bd.toPlainString(); // 转换之后的字符串
        }
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    /**
     * 打开浏览器方式
     *
     * @param url
     */
    public void openUrlBrowser(String url) {
        //打开网址
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * 增加屏幕亮度
     */
    public void addBrightness(String brightness) {
        WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
        // Uses a fixed level of 200 out of 255, about 0.78 on the 0 to 1 scale that
        // screenBrightness takes; the argument is ignored.
        params.screenBrightness = 200 * (1f / 255f);
        ((Activity) context).getWindow().setAttributes(params);
    }

    /**
     * 设置屏幕亮度
     *
     * @param brightness
     */
    public void setBrightness(String brightness) {
        WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
        // Maps a value from 0 to 255 onto the 0 to 1 scale, so "128" gives about 0.502. A
        // non-numeric string throws NumberFormatException, which JavascriptHandler catches and
        // reports as a failure.
        params.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
        ((Activity) context).getWindow().setAttributes(params);
    }

    /**
     * 设置状态栏为白色
     */
    public void setStutasWhite(String brightness) {
        //android6.0以后可以对状态栏文字颜色和图标进行修改
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = ((Activity) context).getWindow().getDecorView();
            // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR while keeping the other visibility flags
            // switches the status bar icons and text to light.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 设置状态栏为黑色
     */
    public void setStutasBlack(String brightness) {
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The line above replaces all visibility flags with layout-fullscreen plus
        // light-status-bar, then StatusBarUtil is also applied.
        StatusBarUtil.StatusBarLightMode((Activity) context);
    }

    /**
     * 字符串复制
     */
    public void stringCopy(String string) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("stringCopy", string);
        clipboardManager.setPrimaryClip(clipData);
        ToastUtil.showToast(context, "已复制到剪切板");
    }

    /**
     * 震动
     */
    public void shake(String brightness) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 500 ms; the argument is ignored.
        vibrator.vibrate(500);
    }


}
