/*
 * Robolectric tests for the share popup opened from MainActivity's page or BrowserActivity's share
 * button, checking the ShareParams each platform gets, and for the QQ, Weibo and WeChat logins
 * answering the page. TARGETS and PLATFORMS are parallel: click(i) presses TARGETS[i] in the
 * latest popup and reads the last params of PLATFORMS[i]. WeChat login results are replayed
 * through WXEntryActivity with a crafted SendAuth response.
 */
package com.torbelor.jhpark.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.BrowserActivity;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/** Share from the page and the browser, and third-party login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class ShareLoginTest {
    /**
     * Kept in the same order as PLATFORMS: index 0 Weibo, 1 WeChat, 2 Moments, 3 QQ, 4 QZone.
     */
    private static final int[] TARGETS = {R.id.share_weibo, R.id.share_wechat, R.id.share_moments, R.id.share_qq, R.id.share_qzone};
    private static final String[] PLATFORMS = {SinaWeibo.NAME, Wechat.NAME, WechatMoments.NAME, QQ.NAME, QZone.NAME};
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageShareFillsEachTarget() throws Exception {
        MainActivity main = TestSupport.startMain(true).get();
        WebView web = main.findViewById(R.id.webview);
        JSONObject share = new JSONObject().put("url", "index.html#/news/4").put("title", "停车优惠").put("content", "本周免费").put("logo", "");
        TestSupport.pageAction(web, "share", share);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // Back with the popup showing closes the popup.
        main.onBackPressed();
        assertFalse(popup.isShowing());

        // a URL that isn't http becomes the share address with the part after '#'; no logo: the app icon
        String url = "http://share.example/mobileweb/#/news/4";
        Platform.ShareParams weibo = pick(web, share, 0);
        assertEquals("停车优惠" + url, weibo.getText());
        assertNotNull(weibo.getImageData());
        // Positions 1 to 4: both WeChat targets and both QQ targets.
        for (int i = 1; i < 5; i++) {
            Platform.ShareParams sp = pick(web, share, i);
            assertEquals(Platform.SHARE_WEBPAGE, sp.getShareType());
            assertEquals("停车优惠", sp.getTitle());
            assertEquals("本周免费", sp.getText());
            // WeChat and Moments (i 1 and 2) carry the link in url; QQ and QZone (i 3 and 4) carry
            // it in titleUrl.
            assertEquals(url, i < 3 ? sp.getUrl() : sp.getTitleUrl());
            assertNull(sp.getImageUrl());
        }

        // an http URL is kept, and the logo goes as the image
        share.put("url", "http://localhost:8765/news/5").put("logo", "http://localhost:8765/logo.png");
        Platform.ShareParams moments = pick(web, share, 2);
        assertEquals("http://localhost:8765/news/5", moments.getUrl());
        assertEquals("http://localhost:8765/logo.png", moments.getImageUrl());
        // With a logo URL, no image data is attached.
        assertNull(moments.getImageData());
    }

    @Test
    public void browserSharesPageOrItsShareModel() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", "http://localhost:8765/news.html");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        TestSupport.settle();
        // Called directly with the share button view, the same entry point as a tap.
        browser.click(browser.findViewById(R.id.browser_share));
        Platform.ShareParams page = click(1);
        assertEquals("http://localhost:8765/news.html", page.getText());
        assertNull(page.getUrl());

        JSONObject model = new JSONObject().put("title", "园区新闻").put("url", "http://localhost:8765/n/6")
                .put("content", "摘要").put("imageUrl", "http://localhost:8765/6.png");
        TestSupport.pageSends(browser.findViewById(R.id.webview), "share", model.toString());
        Platform.ShareParams qq = click(3);
        assertEquals("园区新闻", qq.getTitle());
        assertEquals("摘要", qq.getText());
        assertEquals("http://localhost:8765/n/6", qq.getTitleUrl());
        assertEquals("http://localhost:8765/6.png", qq.getImageUrl());
    }

    @Test
    public void thirdPartyLoginsAnswerThePage() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain(true);
        WebView web = main.get().findViewById(R.id.webview);
        // no QQ client here: the stand-in cancels
        TestSupport.pageAction(web, "qqLogin", "{\"login\":false}");
        JSONObject failed = new JSONObject(TestSupport.lastCall("bridgeFailCallback"));
        assertEquals("qqLogin", failed.getString("action"));

        String[] actions = {"qqLogin", "weiboLogin"};
        for (int i = 0; i < 2; i++) {
            // Makes the next authorization complete with that uid as the code. For example, i = 1
            // gives weiboLogin, type 3, code "uid1".
            Platform.completeNextWith("uid" + i);
            TestSupport.pageAction(web, actions[i], "{\"login\":" + i + "}");
            JSONObject answer = new JSONObject(TestSupport.lastCall("bridgeSuccessCallback"));
            assertEquals(actions[i], answer.getString("action"));
            assertLogin(answer, 2 + i, "{\"login\":" + i + "}", "uid" + i);
        }

        // WeChat answers through WXEntryActivity, which hands the code to MainActivity
        TestSupport.pageAction(web, "wechatLogin", "{\"login\":true}");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAuthAnswer("wx-code", 0)).setup().get();
        assertTrue(entry.isFinishing());
        // The intent WXEntryActivity started is handed to MainActivity, as the system would
        // deliver it.
        main.newIntent(shadowOf(entry).getNextStartedActivity());
        TestSupport.settle();
        JSONObject wechat = null;
        // Scans every page message and keeps the latest success whose action is wechatLogin,
        // instead of relying on lastCall.
        for (JSONObject message : TestSupport.pageMessages()) {
            if ("bridgeSuccessCallback".equals(message.optString("handlerName"))) {
                JSONObject data = new JSONObject(message.getString("data"));
                wechat = "wechatLogin".equals(data.getString("action")) ? data : wechat;
            }
        }
        assertLogin(wechat, 1, "{\"login\":true}", "wx-code");

        // a cancelled WeChat login rejects the page's action
        TestSupport.pageAction(web, "wechatLogin", "{\"login\":true}");
        // errCode -2 with no code. Nothing is forwarded through newIntent; settle alone brings the
        // fail callback.
        entry = Robolectric.buildActivity(WXEntryActivity.class, wechatAuthAnswer(null, -2)).setup().get();
        assertTrue(entry.isFinishing());
        TestSupport.settle();
        failed = new JSONObject(TestSupport.lastCall("bridgeFailCallback"));
        assertEquals("wechatLogin", failed.getString("action"));
        assertEquals("授权取消", failed.getString("callbackData"));
    }

    private static void assertLogin(JSONObject answer, int type, String isLogin, String code) throws Exception {
        // callbackData is a JSON string. isLogin echoes the page's payload as a string, and code
        // is the uid or the WeChat code.
        JSONObject login = new JSONObject(answer.getString("callbackData"));
        assertEquals(type, login.getInt("type"));
        assertEquals(isLogin, login.getString("isLogin"));
        assertEquals(code, login.getString("code"));
    }

    /** What WeChat sends back after a SendAuth request: granted (0), cancelled (-2) or refused (-4). */
    private static Intent wechatAuthAnswer(String code, int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The same content string goes into the content extra and into the checksum argument.
        String content = "weixin://sendresp";
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_SENDAUTH);
    }

    /**
     * The share code shows its choices in a PopupWindow; the application's shadow returns the last
     * one shown.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The page shares, the user picks a target. */
    private static Platform.ShareParams pick(WebView web, JSONObject share, int position) throws Exception {
        TestSupport.pageAction(web, "share", share);
        return click(position);
    }

    private static Platform.ShareParams click(int position) {
        // The popup must be showing before the tap and dismissed after it. The result is the
        // params the matching platform last received.
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(TARGETS[position]).performClick();
        assertFalse(popup.isShowing());
        return ShareSDK.getPlatform(PLATFORMS[position]).getLastShareParams();
    }
}
