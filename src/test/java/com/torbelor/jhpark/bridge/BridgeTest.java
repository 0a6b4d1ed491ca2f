/*
 * Each test first resets the shared singletons, starts the backend and launches MainActivity with
 * the tip accepted and its page finished, so the bridge is ready. pageAction sends the page's JSON
 * request (action, data and resolve and reject names built from the action) through the
 * AndroidBridge interface, as the page script would. The app's answers are read back from the
 * recorded scripts: lastCall returns the data of the latest message to bridgeSuccessCallback or
 * bridgeFailCallback, which carries the action, callbackData and the request's resolve or reject
 * name. Android services such as the location manager, display, clipboard and vibrator are driven
 * or read through their Robolectric shadows.
 */
package com.torbelor.jhpark.bridge;

import static com.torbelor.jhpark.TestSupport.lastCall;
import static com.torbelor.jhpark.TestSupport.pageAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.BrowserActivity;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.view.jsbridge.BridgeHandler;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;
import com.torbelor.jhpark.view.jsbridge.CallBackFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

/**
 * The page's actions (versions, modal, token and unread count, cache and links, window and device, location,
 * the keyboard), each through a started MainActivity, the test speaking as the page over the bridge;
 * then the rules they rest on: how actions are answered, callbacks, page loads, GPS switching and the
 * receivers' lifetime.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class BridgeTest {
    private BackendServer server;
    /**
     * Kept so destroyUnregistersEachReceiverOnce can drive the lifecycle on to destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BridgeWebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
        controller = TestSupport.startMain(true);
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The JSON the app answered the page with through this page handler, or null. */
    private static JSONObject answer(String handler) throws Exception {
        // lastCall scans every script recorded since reset, so a later answer on the same handler
        // replaces an earlier one.
        String data = lastCall(handler);
        return data == null ? null : new JSONObject(data);
    }

    @Test
    public void versionsAnswerTheAppAndHotVersion() throws Exception {
        // The answer echoes the resolve and reject names pageAction built from the action, which
        // lets the page match the reply to its request.
        pageAction(webView, "getVersion", "");
        JSONObject answer = answer("bridgeSuccessCallback");
        assertEquals("1.0.0.5", answer.getString("callbackData"));
        assertEquals("resolve_getVersion", answer.getString("resolve"));
        assertEquals("reject_getVersion", answer.getString("reject"));

        // The hot version is read from the stored hot_version_code, so setting it before the
        // action changes the answer.
        SpUtil.setString("hot_version_code", "1.0.0.9");
        pageAction(webView, "getHotUpdateVersion", "");
        answer = answer("bridgeSuccessCallback");
        assertEquals("getHotUpdateVersion", answer.getString("action"));
        assertEquals("1.0.0.9", answer.getString("callbackData"));
    }

    @Test
    public void backClosesThePageModalWhileItShows() throws Exception {
        // While the page reports a modal showing, back sends closeModal to the page instead of
        // leaving.
        pageAction(webView, "isShowModal", "true");
        activity.onBackPressed();

        assertNotNull(lastCall("closeModal"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tokenIsStoredAndUnreadCountKept() throws Exception {
        pageAction(webView, "setToken", "token-1");
        assertEquals("token-1", SpUtil.getString("token"));

        // An empty count is stored as 0, not left at the earlier 5.
        pageAction(webView, "noReadCount", "5");
        assertEquals(5, SpUtil.getInt("num"));
        pageAction(webView, "noReadCount", "");
        assertEquals(0, SpUtil.getInt("num"));
    }

    @Test
    public void cacheIsClearedAndLinksOpen() throws Exception {
        File cached = new File(activity.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        pageAction(webView, "clearCache", "");
        assertFalse(cached.exists());

        // Drains the activities started at launch so the next getNextStartedActivity returns the
        // one the action started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // 丢弃启动时打开的界面
        }
        // download and openUrlBrowser hand the URL to a view intent, while openUrlAPP and openUrl
        // open it in BrowserActivity.
        pageAction(webView, "download", "http://localhost:8765/app.apk");
        assertView("http://localhost:8765/app.apk", shadowOf(activity).getNextStartedActivity());
        pageAction(webView, "openUrlBrowser", "http://localhost:8765/news.html");
        assertView("http://localhost:8765/news.html", shadowOf(activity).getNextStartedActivity());

        pageAction(webView, "openUrlAPP", "http://localhost:8765/a.html");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:8765/a.html", browser.getStringExtra("url"));

        pageAction(webView, "openUrl", new JSONObject().put("url", "http://localhost:8765/b.html")
                .put("token", "tk").put("id", 1.2345E9));
        browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://localhost:8765/b.html", browser.getStringExtra("url"));
        assertEquals("tk", browser.getStringExtra("token"));
        // The id arrives as the JSON number 1.2345E9 and must reach the extra as the plain digits
        // 1234500000, not in exponent form.
        assertEquals("1234500000", browser.getStringExtra("id"));

        // gotoMap sends the address as a geo query at 0,0; the URI is decoded before comparing
        // because the Chinese text is percent-encoded.
        pageAction(webView, "gotoMap", new JSONObject().put("address", "杭州市西湖区"));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=杭州市西湖区", Uri.decode(map.getDataString()));
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void windowAndDeviceActions() throws Exception {
        Window window = activity.getWindow();
        // setBrightness takes a 0 to 255 level, so 51 / 255 = 0.2 of the window brightness;
        // addBrightness leaves it at 200 / 255, about 0.784.
        pageAction(webView, "setBrightness", "51");
        assertEquals(0.2f, window.getAttributes().screenBrightness, 0.001f);
        pageAction(webView, "addBrightness", "");
        assertEquals(200f / 255f, window.getAttributes().screenBrightness, 0.001f);

        // The first status action only needs the system bar backgrounds flag set; the second also
        // asks for light status bar mode with a white bar color.
        pageAction(webView, "setStutasWhite", "");
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        pageAction(webView, "setStutasBlack", "");
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertEquals(Color.WHITE, window.getStatusBarColor());

        // The text must be the first item of the primary clip, confirmed by a toast.
        pageAction(webView, "stringCopy", "车位A-12");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("车位A-12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());

        // shake vibrates for 500 ms.
        pageAction(webView, "shake", "");
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void locationReachesThePage() throws Exception {
        // GPS, permissions, a fix and the geocoder's answer are all set before the action, so
        // getLocation can answer at once.
        deviceInHangzhou();

        pageAction(webView, "getLocation", "");

        JSONObject answer = answer("bridgeSuccessCallback");
        assertEquals("getLocation", answer.getString("action"));
        // callbackData is a JSON string nested inside the answer, so it is parsed a second time.
        JSONObject location = new JSONObject(answer.getString("callbackData"));
        assertEquals("浙江省杭州市西湖区", location.getString("Address"));
        assertEquals(120.17, location.getDouble("Longitude"), 1e-9);
        assertEquals(30.25, location.getDouble("Latitude"), 1e-9);
        assertTrue(location.has("DeviceID"));

        // a fix without an address is answered too
        Geocoder geocoder = ReflectionHelpers.getField(activity.aLocationClient, "geocoder");
        // With the geocoder returning no address, the answer still comes, carrying an empty
        // Address.
        shadowOf(geocoder).setFromLocation(Collections.<Address>emptyList());
        pageAction(webView, "getLocation", "");
        assertEquals("", new JSONObject(answer("bridgeSuccessCallback").getString("callbackData")).getString("Address"));
    }

    /** GPS on, the location permission granted, a fix in Hangzhou and its address on the device. */
    private void deviceInHangzhou() {
        // Both location permissions are granted so the activity does not ask for them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.17);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "浙江省杭州市西湖区");
        // The geocoder belongs to aLocationClient, so the shadow must be set on that very
        // instance, read out by reflection.
        Geocoder geocoder = ReflectionHelpers.getField(activity.aLocationClient, "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // Lets the simulated fix and the work it starts finish before any test action.
        TestSupport.settle();
    }

    @Test
    public void hidingTheKeyboardClosesThePageTips() throws Exception {
        // Shrinking the default display by 300 px imitates the keyboard opening; that layout pass
        // must send nothing.
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        View decor = activity.getWindow().getDecorView();

        shadowOf(display).setHeight(height - 300);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertNull(lastCall("closeTips"));

        // Restoring the full height imitates the keyboard closing, after which closeTips reaches
        // the page once the looper runs.
        shadowOf(display).setHeight(height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        TestSupport.idle();
        assertNotNull(lastCall("closeTips"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void unknownActionIsRejected() throws Exception {
        // An action JavascriptParse does not know is answered through bridgeFailCallback with the
        // request's reject name, and no success is sent.
        pageAction(webView, "noSuchAction", "x");

        assertEquals("reject_noSuchAction", answer("bridgeFailCallback").getString("reject"));
        assertNull(lastCall("bridgeSuccessCallback"));
    }

    @Test
    public void resolveActionAnswersWhenItsResultIsPosted() throws Exception {
        // With GPS off getLocation does not answer by itself, so the request stays pending.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pageAction(webView, "getLocation", "");
        assertNull(lastCall("bridgeSuccessCallback"));

        // Posting a ResolveCallbackModel on code 4727 answers the pending action with its data.
        Rxbus.getInstance().post(4727, new ResolveCallbackModel("getLocation", "here"));
        TestSupport.settle();
        JSONObject answer = answer("bridgeSuccessCallback");
        assertEquals("resolve_getLocation", answer.getString("resolve"));
        assertEquals("here", answer.getString("callbackData"));

        // answered once: no later result reaches it, nor an action answered at once
        pageAction(webView, "clearCache", "");
        // Snapshot of the messages sent so far; a second result for getLocation and a post on 4727
        // that is not a model must add none.
        int sent = TestSupport.pageMessages().size();
        Rxbus.getInstance().post(4727, new ResolveCallbackModel("getLocation", "again"));
        Rxbus.getInstance().post(4727, "paid");
        TestSupport.settle();
        assertEquals(sent, TestSupport.pageMessages().size());

        // A fresh getLocation is failed by a post on code 4729; two posts still give one answer,
        // so the count rises by exactly one.
        pageAction(webView, "getLocation", "");
        Rxbus.getInstance().post(4729, "denied");
        Rxbus.getInstance().post(4729, "denied");
        TestSupport.settle();
        assertEquals(sent + 1, TestSupport.pageMessages().size());
        answer = answer("bridgeFailCallback");
        assertEquals("reject_getLocation", answer.getString("reject"));
        assertEquals("denied", answer.getString("callbackData"));
    }

    @Test
    public void callbacksTravelByTheirIds() throws Exception {
        // 页面调App：handler的回复带着页面的callbackId回到页面；没有该handler时由DefaultHandler回复
        webView.registerHandler("echo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                function.onCallBack("echo " + data);
            }
        });
        // pageSends uses cb_ plus the handler name as callbackId, so the replies are looked up by
        // those ids.
        TestSupport.pageSends(webView, "echo", "hi");
        TestSupport.pageSends(webView, "nobodyListens", "x");
        assertEquals("echo hi", response("cb_echo"));
        assertEquals("DefaultHandler response data", response("cb_nobodyListens"));

        // App调页面：页面按callbackId回复，App的回调收到回复
        final String[] reply = new String[1];
        // callHandler sends a message with a new callbackId, and the page's reply must carry it
        // back as responseId.
        webView.callHandler("askPage", "q", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                reply[0] = data;
            }
        });
        List<JSONObject> messages = TestSupport.pageMessages();
        // The id is read from the last message the app sent, which is this call.
        String callbackId = messages.get(messages.size() - 1).getString("callbackId");
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("send", String.class)
                .invoke(bridge, new JSONObject().put("responseId", callbackId).put("responseData", "answer").toString());
        // The reply is handled on the main looper, so that looper is idled before checking.
        TestSupport.idle();
        assertEquals("answer", reply[0]);
    }

    /**
     * Returns the data of the first response to this callback id among the recorded messages, or
     * null.
     */
    private static String response(String callbackId) throws Exception {
        for (JSONObject message : TestSupport.pageMessages()) {
            if (callbackId.equals(message.optString("responseId"))) {
                return message.getString("responseData");
            }
        }
        return null;
    }

    @Test
    public void finishedPageGetsTheBridgeAndEndsTheSplash() throws Exception {
        View splash = activity.findViewById(R.id.main_imageview);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Runs the client's load callbacks, then loads the asset page with SCRIPTS emptied so only
        // scripts from this load are checked.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        TestSupport.SCRIPTS.clear();
        webView.loadUrl("file:///android_asset/dist/index.html");
        TestSupport.idle();
        // The exact text of javascriptBridge.js must be among the scripts run, so the bridge file
        // is injected whole.
        String bridgeJs = new String(Files.readAllBytes(Paths.get("src/main/assets/js/javascriptBridge.js")), StandardCharsets.UTF_8);
        assertTrue(TestSupport.SCRIPTS.contains(bridgeJs));

        // 1500 ms after the load the splash view is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void switchingGpsOnLocatesForThePage() throws Exception {
        deviceInHangzhou();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // GPS is turned off after setup so the action finds it disabled and only shows a toast.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.settle();

        pageAction(webView, "getLocation", "");
        assertEquals("请开启GPS定位服务", ShadowToast.getTextOfLatestToast());
        assertNull(lastCall("bridgeSuccessCallback"));

        // Turning GPS back on reaches the receiver, which locates and answers the pending request
        // without another action.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.settle();
        JSONObject location = new JSONObject(answer("bridgeSuccessCallback").getString("callbackData"));
        assertEquals("浙江省杭州市西湖区", location.getString("Address"));
    }

    @Test
    public void destroyUnregistersEachReceiverOnce() {
        // Running through pause, stop and destroy must not fail and must leave no
        // GpsStatusReceiver registered with the application.
        controller.pause().stop().destroy();

        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof MainActivity.GpsStatusReceiver);
        }
    }
}
