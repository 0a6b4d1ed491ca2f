/*
 * Robolectric tests that drive MainActivity and BrowserActivity through TestSupport's page bridge
 * and check how Alipay, WeChat pay and the WeChat mini program launch answer the page. Each test
 * resets shared state and starts a BackendServer in setUp, and stops it in tearDown. Results are
 * read back from PayTask, SpUtil, GlobalSettings.WECHAT_APP_ID, toasts and the handler calls
 * TestSupport records. A WeChat payment result is replayed by building WXPayEntryActivity from a
 * crafted intent, then handing the intent it starts to the asking activity through newIntent.
 * Asynchronous answers are awaited with TestSupport.idleUntil and the Callable helpers at the end.
 */
package com.torbelor.jhpark.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.BrowserActivity;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.model.PayModel;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Alipay and WeChat payments and the mini program from the page and the in-app browser, and the browser itself. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class PayTest {
    /**
     * The "url" extra that browserIntent gives every browser. It points at the per-test backend on
     * port 8765.
     */
    private static final String PAGE = "http://localhost:8765/mobileweb/index.html#/order";
    /**
     * The app's own authorize page in the asset bundle. The browser is expected to load it when it
     * has no token, or when the backend answers 401.
     */
    private static final String LOGIN = "file:///android_asset/dist/index.html#/authorize";
    /**
     * Used only as a history entry. It decides the back step in
     * backFromAuthorizeRightAfterOAuthGoesBackTwo, and onPageFinished on it sends the token to the
     * page's "load".
     */
    private static final String OAUTH = "http://localhost:8765/Authorization/OAuth2/authorize?client_id=1";
    /**
     * An Alipay app-pay result string with code 10000 and a sign. alipayAnswer pairs it with
     * status 9000 for the success path.
     */
    private static final String PAID = "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"out_trade_no\":\"N1\"},\"sign\":\"s\"}";
    /**
     * Started anew for each test and stopped in tearDown, so the next test can bind the same port.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
        // A static that the WeChat paths overwrite ("wxa" from the page, the backend's id from
        // paySign). Clearing it keeps a previous test's value from satisfying an assertion or the
        // idleUntil in paySignPaysTheBackendOrderOrAuthorizes.
        GlobalSettings.WECHAT_APP_ID = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Page Alipay: an empty payload, or one without aliSign, fails with the error toast. A signed
     * order with no queued answer goes to bridgeFailCallback. A 9000 answer goes to
     * bridgeSuccessCallback, and type "2" reloads the page instead of answering.
     */
    @Test
    public void pageAliPayFailsUnpaidAndAnswersPaid() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain(true);
        WebView web = main.get().findViewById(R.id.webview);
        // no payload, or no sign: the error is shown and nothing is paid
        TestSupport.pageAction(web, "aliPay", "");
        assertEquals("支付发生错误，请重新支付", ShadowToast.getTextOfLatestToast());
        // Only BindTableID and no aliSign. Unlike the empty payload, the toast is read only after
        // settle.
        TestSupport.pageAction(web, "aliPay", "{\"BindTableID\":\"b1\"}");
        TestSupport.settle();
        assertEquals("支付发生错误，请重新支付", ShadowToast.getTextOfLatestToast());

        // No answerNext is queued, so PayTask gives its default non-success result. idleUntil
        // polls until the fail callback appears.
        TestSupport.pageAction(web, "aliPay", aliOrder("1"));
        TestSupport.idleUntil(lastCallOf("bridgeFailCallback"));
        // The aliSign field reached PayTask unchanged.
        assertEquals("app_id=1&sign=x", PayTask.lastOrderInfo());
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

        // answerNext queues the next PayTask result. Status 9000 plus PAID is what the success
        // branch needs.
        PayTask.answerNext(alipayAnswer("9000", PAID));
        TestSupport.pageAction(web, "aliPay", aliOrder("1"));
        TestSupport.idleUntil(lastCallOf("bridgeSuccessCallback"));
        // The callback argument is JSON whose callbackData is itself a JSON string, so it is
        // parsed twice. Its id is the order's BindTableID, "b1".
        JSONObject payment = new JSONObject(new JSONObject(TestSupport.lastCall("bridgeSuccessCallback")).getString("callbackData"));
        assertEquals("b1", payment.getString("id"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

        // type "2": the page is reloaded in place
        String url = web.getUrl();
        PayTask.answerNext(alipayAnswer("9000", PAID));
        TestSupport.pageAction(web, "aliPay", aliOrder("2"));
        TestSupport.idleUntil(lastLoaded(web, "javascript:window.location.replace('" + url + "')"));
    }

    /**
     * Page WeChat pay: an empty payload shows the exception toast. A full order stores the app id
     * and reaches the SDK. The answer relayed by WXPayEntryActivity becomes a success (errCode 0)
     * or a reject (-2), or, for type "2", a page reload.
     */
    @Test
    public void pageWechatPayGoesToWechatAndItsAnswerToThePage() throws Exception {
        ActivityController<MainActivity> main = TestSupport.startMain(true);
        WebView web = main.get().findViewById(R.id.webview);
        TestSupport.pageAction(web, "wechatPay", "");
        assertEquals("支付出现异常", ShadowToast.getTextOfLatestToast());

        // The flag is preset to 1 so the next assertion proves the page path writes 0. The browser
        // path writes 1 instead; see browserPaysAndAnswersCallback.
        SpUtil.setInt("wechat_pay", 1);
        TestSupport.pageAction(web, "wechatPay", wechatOrder("1"));
        assertEquals(0, SpUtil.getInt("wechat_pay"));
        assertEquals("wxa", GlobalSettings.WECHAT_APP_ID);
        assertTrue(sdkAsked());

        // errCode 0 makes WXPayEntryActivity start MainActivity with payResult 1. newIntent
        // delivers that intent, and the page is answered with the pending order's BindTableID,
        // "b2".
        main.newIntent(wechatAnswers(0, MainActivity.class));
        TestSupport.settle();
        assertEquals("b2", new JSONObject(new JSONObject(TestSupport.lastCall("bridgeSuccessCallback")).getString("callbackData")).getString("id"));
        TestSupport.pageAction(web, "wechatPay", wechatOrder("1"));
        // -2, a user cancel, gives payResult 0, which ends in bridgeFailCallback with reject
        // "reject_wechatPay".
        main.newIntent(wechatAnswers(-2, MainActivity.class));
        TestSupport.settle();
        assertEquals("reject_wechatPay", new JSONObject(TestSupport.lastCall("bridgeFailCallback")).getString("reject"));

        // Type "2" reloads on success. WeChat uses location.reload() here, while Alipay type "2"
        // uses location.replace with the URL.
        TestSupport.pageAction(web, "wechatPay", wechatOrder("2"));
        main.newIntent(wechatAnswers(0, MainActivity.class));
        TestSupport.settle();
        assertEquals("javascript:window.location.reload()", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * The success callback is read right after the action, with no settle or idle, so it is
     * already recorded when pageAction returns.
     */
    @Test
    public void pageLaunchesMiniProgramThroughWechat() throws Exception {
        WebView web = TestSupport.startMain(true).get().findViewById(R.id.webview);
        TestSupport.pageAction(web, "launcherMiniProgram", "{\"appid\":\"gh_1\",\"path\":\"pages/index\"}");
        assertTrue(sdkAsked());
        assertEquals("launcherMiniProgram", new JSONObject(TestSupport.lastCall("bridgeSuccessCallback")).getString("action"));
    }

    /**
     * The token and id extras land in SpUtil on start, and a received title goes to the toolbar.
     * The close button appears once there is history. Back walks the history, then finishes and
     * sends closeWindowCallback with an empty argument.
     */
    @Test
    public void browserShowsPageTitleHistoryAndCloses() throws Exception {
        BrowserActivity browser = browser("tk");
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("tk", SpUtil.getString("token"));
        assertEquals("42", SpUtil.getString("id"));
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Called directly on the WebChromeClient the activity installed, as the WebView would on a
        // title change.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "订单支付");
        TestSupport.settle();
        assertEquals("订单支付", ((TextView) browser.findViewById(R.id.toolbar_title)).getText().toString());

        View close = browser.findViewById(R.id.browser_close);
        // Hidden with one page loaded. visit then adds PAGE + "/detail", which gives history to go
        // back through and shows the button.
        assertEquals(View.GONE, close.getVisibility());
        visit(web, PAGE, PAGE + "/detail");
        assertEquals(View.VISIBLE, close.getVisibility());
        // First back: there is history, so the WebView goes back to PAGE and the activity stays.
        browser.findViewById(R.id.browser_back).performClick();
        assertEquals(PAGE, web.getUrl());
        assertFalse(browser.isFinishing());
        // Second back: no history is left, so the activity finishes. settle lets the
        // closeWindowCallback script run.
        browser.findViewById(R.id.browser_back).performClick();
        TestSupport.settle();
        assertTrue(browser.isFinishing());
        assertEquals("", TestSupport.lastCall("closeWindowCallback"));

        // browser_close closes at once, history or not
        TestSupport.SCRIPTS.clear();
        BrowserActivity other = browser("tk");
        WebView otherWeb = other.findViewById(R.id.webview);
        visit(otherWeb, PAGE, PAGE + "/detail");
        other.findViewById(R.id.browser_close).performClick();
        TestSupport.settle();
        assertTrue(other.isFinishing());
        assertEquals("", TestSupport.lastCall("closeWindowCallback"));
    }

    /**
     * No permissions are granted here, unlike in browserIntent, so setup loads nothing. The
     * permission result loads the url even on a denial, after a toast.
     */
    @Test
    public void browserAsksForLocationThenLoads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", PAGE);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        WebView web = browser.findViewById(R.id.webview);
        assertNull(shadowOf(web).getLastLoadedUrl());
        // Request code 1 with a denial, delivered directly as the system would after the prompt.
        browser.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启定位权限", ShadowToast.getTextOfLatestToast());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * After destroy, events posted on the bus codes 4661 and 4727 must produce no page script and
     * no toast.
     */
    @Test
    public void closedBrowserHearsNoLaterResults() throws Exception {
        ActivityController<BrowserActivity> controller = browserController("tk");
        WebView web = controller.get().findViewById(R.id.webview);
        // getLocation is asked before destroy, so the later 4727 event answers a request the page
        // really made.
        TestSupport.pageAction(web, "getLocation", "");
        controller.destroy();
        // Cleared after destroy, so any script found below could only come from the posted events.
        TestSupport.SCRIPTS.clear();
        PayModel unpaid = new PayModel();
        // A 6001 Alipay status, which on a live screen would toast and answer the page.
        unpaid.result = alipayAnswer("6001", "");
        Rxbus.getInstance().post(4661, unpaid);
        Rxbus.getInstance().post(4727, new ResolveCallbackModel("getLocation", "here"));
        TestSupport.settle();
        assertTrue(TestSupport.SCRIPTS.isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * History PAGE, OAUTH, LOGIN: back from LOGIN right after OAUTH runs history.go(-2) and skips
     * the OAuth entry. With OAUTH, PAGE, LOGIN the previous entry is PAGE, so it is a plain step
     * back.
     */
    @Test
    public void backFromAuthorizeRightAfterOAuthGoesBackTwo() throws Exception {
        BrowserActivity browser = browser("tk");
        WebView web = browser.findViewById(R.id.webview);
        visit(web, PAGE, OAUTH, LOGIN);
        browser.onBackPressed();
        assertEquals("javascript:history.go(-2)", shadowOf(web).getLastLoadedUrl());

        BrowserActivity other = browser("tk");
        WebView otherWeb = other.findViewById(R.id.webview);
        visit(otherWeb, OAUTH, PAGE, LOGIN);
        other.onBackPressed();
        assertEquals(PAGE, otherWeb.getUrl());
    }

    /**
     * pageSends calls handlers the browser registered and reads the answers under "callback".
     * getUserID answers {"ID":"42"} from the id extra, and authorizeApp answers the token.
     */
    @Test
    public void browserHandlersAnswerThePage() throws Exception {
        BrowserActivity browser = browser("tk");
        WebView web = browser.findViewById(R.id.webview);
        TestSupport.pageSends(web, "getUserID", "");
        assertEquals("42", new JSONObject(TestSupport.lastCall("callback")).getString("ID"));
        TestSupport.pageSends(web, "authorizeApp", "");
        assertEquals("tk", TestSupport.lastCall("callback"));

        // the OAuth2 authorize page finished: the token goes to its "load"
        shadowOf(web).pushEntryToHistory(OAUTH);
        shadowOf(web).getWebViewClient().onPageFinished(web, OAUTH);
        TestSupport.settle();
        assertEquals("tk", TestSupport.lastCall("load"));

        // No settle is needed: the browser is already finishing when pageSends returns.
        TestSupport.pageSends(web, "closeWindow", "");
        assertTrue(browser.isFinishing());

        // no token: the app's authorize page
        BrowserActivity anonymous = browser(null);
        TestSupport.pageSends(anonymous.findViewById(R.id.webview), "authorizeApp", "");
        assertEquals(LOGIN, shadowOf((WebView) anonymous.findViewById(R.id.webview)).getLastLoadedUrl());
        // signed in on that page: the browser answers with the new token
        TestSupport.pageAction(anonymous.findViewById(R.id.webview), "setToken", "tk2");
        TestSupport.pageSends(anonymous.findViewById(R.id.webview), "authorizeApp", "");
        assertEquals("tk2", TestSupport.lastCall("callback"));
    }

    /**
     * Browser payments: aliPay takes the raw order string, not the JSON used by the page path.
     * With no queued answer PayTask gives 6001, which is passed to "callback" as-is. WeChat
     * success answers "1".
     */
    @Test
    public void browserPaysAndAnswersCallback() throws Exception {
        ActivityController<BrowserActivity> controller = browserController("tk");
        WebView web = controller.get().findViewById(R.id.webview);
        TestSupport.pageSends(web, "aliPay", "app_id=1&sign=y");
        TestSupport.idleUntil(lastCallOf("callback"));
        assertEquals("app_id=1&sign=y", PayTask.lastOrderInfo());
        JSONObject answer = new JSONObject(TestSupport.lastCall("callback"));
        assertEquals("6001", answer.getString("resultStatus"));
        assertEquals("用户中途取消", answer.getString("memo"));

        TestSupport.pageSends(web, "wechatPay", wechatOrder("1"));
        // 1 here and 0 on the page path match the screen WXPayEntryActivity starts next, which
        // wechatAnswers checks.
        assertEquals(1, SpUtil.getInt("wechat_pay"));
        assertEquals("wxa", GlobalSettings.WECHAT_APP_ID);
        controller.newIntent(wechatAnswers(0, BrowserActivity.class));
        TestSupport.settle();
        // The answer is the payResult as a string: "1" for errCode 0.
        assertEquals("1", TestSupport.lastCall("callback"));

        // Cleared so sdkAsked only sees the mini program's sendReq log, not the one left by
        // wechatPay.
        ShadowLog.clear();
        TestSupport.pageSends(web, "launcherMiniProgram", "{\"appid\":\"gh_1\",\"path\":\"pages/index\"}");
        assertTrue(sdkAsked());
    }

    /**
     * paySign sends the payOrder the page last passed to the backend, then pays with what comes
     * back: Alipay order info built from the backend's app_id and the OrderNo, or the backend's
     * WeChat app id. Without a token the backend answers 401 and LOGIN loads.
     */
    @Test
    public void paySignPaysTheBackendOrderOrAuthorizes() throws Exception {
        BrowserActivity browser = browser("tk");
        TestSupport.pageSends(browser.findViewById(R.id.webview), "aliPay", payOrder("1"));
        browser.paySign();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a null lastOrderInfo into "null" so polling can begin
                // before the pay runs.
                return String.valueOf(PayTask.lastOrderInfo()).startsWith("app_id=2021000000000000&out_trade_no=N1");
            }
        });
        // The first recorded order body is the payOrder JSON, with Subject passed through.
        assertEquals("停车费", new JSONObject(server.orders().get(0)).getString("Subject"));

        TestSupport.pageSends(browser.findViewById(R.id.webview), "wechatPay", payOrder("2"));
        browser.paySign();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "wx0000000000000000".equals(GlobalSettings.WECHAT_APP_ID);
            }
        });
        // The paySign WeChat path sets the flag to 1, as the direct browser path does.
        assertEquals(1, SpUtil.getInt("wechat_pay"));

        // no token: 401, the authorize page
        BrowserActivity anonymous = browser(null);
        TestSupport.pageSends(anonymous.findViewById(R.id.webview), "aliPay", payOrder("1"));
        anonymous.paySign();
        TestSupport.idleUntil(lastLoaded(anonymous.findViewById(R.id.webview), LOGIN));
        // The two signed-in calls recorded two orders; the anonymous call added none.
        assertEquals(2, server.orders().size());
    }

    /**
     * Grants both location permissions before setup, so the browser loads its url at once instead
     * of waiting for a permission result.
     */
    private static Intent browserIntent(String token) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", PAGE).putExtra("token", token).putExtra("id", "42");
    }

    private static ActivityController<BrowserActivity> browserController(String token) throws Exception {
        // setup runs create, start and resume. pageFinished then marks the page as loaded before
        // any test sends to it.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, browserIntent(token)).setup();
        TestSupport.pageFinished(controller.get().findViewById(R.id.webview));
        return controller;
    }

    private static BrowserActivity browser(String token) throws Exception {
        return browserController(token).get();
    }

    /** The pages the user went through, the last one current. */
    private static void visit(WebView web, String... urls) {
        for (String url : urls) {
            shadowOf(web).pushEntryToHistory(url);
            // The shadow WebView only records the entry, so the client is called by hand to give
            // the activity the history update a real WebView would send.
            shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, url, false);
        }
        // Settled once after all entries, so the close button and any posted work reflect the last
        // URL.
        TestSupport.settle();
    }

    private static String aliOrder(String type) throws Exception {
        // aliSign is what reaches PayTask, BindTableID comes back as the callback id, and type "2"
        // selects a reload instead of an answer.
        return new JSONObject().put("aliSign", "app_id=1&sign=x").put("BindTableID", "b1").put("type", type).toString();
    }

    private static String wechatOrder(String type) throws Exception {
        // The fields of a WeChat pay request, plus BindTableID and type. appid becomes
        // GlobalSettings.WECHAT_APP_ID.
        return new JSONObject().put("appid", "wxa").put("partnerid", "p1").put("prepayid", "wx1").put("noncestr", "n")
                .put("timestamp", "1").put("sign", "s").put("BindTableID", "b2").put("type", type).toString();
    }

    private static String payOrder(String paymentType) throws Exception {
        // The body paySign posts. The tests use PaymentType "1" for the Alipay path and "2" for
        // the WeChat path.
        return new JSONObject().put("BindTableValue", "g1").put("OrderNo", "N1").put("OrderAmount", 0.01)
                .put("PaymentType", paymentType).put("Subject", "停车费").toString();
    }

    private static Map<String, String> alipayAnswer(String status, String result) {
        // Shaped like the map PayTask returns, with keys resultStatus, result and memo. The memo
        // is left empty.
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("result", result);
        answer.put("memo", "");
        return answer;
    }

    /** WeChat answers the payment through WXPayEntryActivity, which hands it to the screen that asked. */
    private static Intent wechatAnswers(int errCode, Class<?> asker) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx1";
        Bundle extras = new Bundle();
        // Writes the response fields, errCode and prepayId included, into the bundle the SDK reads
        // back.
        resp.toBundle(extras);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, 1, "com.tencent.mm"));
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
        // The entry finishes during setup after forwarding the result, so the started intent is
        // ready to read.
        assertTrue(entry.isFinishing());
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(asker.getName(), started.getComponent().getClassName());
        // payResult is 1 for errCode 0 and 0 otherwise; for example, -2 gives 0. -1 is only the
        // default when the extra is missing.
        assertEquals(errCode == 0 ? 1 : 0, started.getIntExtra("payResult", -1));
        return started;
    }

    /** The WeChat SDK got the request; with no WeChat app here it sends nothing. */
    private static boolean sdkAsked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            // Only the WeChat SDK's failing-send log proves the request got as far as sendReq.
            if (item.msg.startsWith("sendReq failed")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polled by idleUntil. It turns true once the handler has been called with any argument, even
     * "".
     */
    private static Callable<Boolean> lastCallOf(final String handlerName) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return TestSupport.lastCall(handlerName) != null;
            }
        };
    }

    private static Callable<Boolean> lastLoaded(final WebView web, final String url) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact match against the last URL the WebView was asked to load, javascript:
                // URLs included.
                return url.equals(shadowOf(web).getLastLoadedUrl());
            }
        };
    }
}
