package com.torbelor.jhpark.bridge;

import static com.torbelor.jhpark.TestSupport.lastCall;
import static com.torbelor.jhpark.TestSupport.pageAction;
import static com.torbelor.jhpark.bridge.BridgeJobsTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.Rxbus;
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
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import backend.BackendServer;

/**
 * The rules the jobs rest on: how actions are answered, how the bridge carries callbacks, page loads,
 * GPS switching and the receivers' lifetime.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class BridgeRulesTest {
    private BackendServer server;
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

    /** A raw message from the page, as javascriptBridge.js sends it. */
    private void pageSendsRaw(JSONObject message) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        bridge.getClass().getMethod("send", String.class).invoke(bridge, message.toString());
        TestSupport.settle();
    }

    @Test
    public void unknownActionIsRejected() throws Exception {
        pageAction(webView, "noSuchAction", "x");

        assertEquals("reject_noSuchAction", answer("bridgeFailCallback").getString("reject"));
        assertNull(lastCall("bridgeSuccessCallback"));
    }

    @Test
    public void resolveActionAnswersOnlyWhenItsResultIsPosted() throws Exception {
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pageAction(webView, "getLocation", "");
        assertNull(lastCall("bridgeSuccessCallback"));

        Rxbus.getInstance().post(4727, new ResolveCallbackModel("getLocation", "here"));
        TestSupport.settle();
        JSONObject answer = answer("bridgeSuccessCallback");
        assertEquals("resolve_getLocation", answer.getString("resolve"));
        assertEquals("here", answer.getString("callbackData"));
    }

    @Test
    public void postedFailureIsRejected() throws Exception {
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pageAction(webView, "getLocation", "");

        Rxbus.getInstance().post(4729, new ResolveCallbackModel("getLocation", "denied"));
        TestSupport.settle();
        JSONObject answer = answer("bridgeFailCallback");
        assertEquals("reject_getLocation", answer.getString("reject"));
        assertEquals("denied", answer.getString("callbackData"));
        assertNull(lastCall("bridgeSuccessCallback"));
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
        TestSupport.pageSends(webView, "echo", "hi");
        TestSupport.pageSends(webView, "nobodyListens", "x");
        assertEquals("echo hi", response("cb_echo"));
        assertEquals("DefaultHandler response data", response("cb_nobodyListens"));

        // App调页面：页面按callbackId回复，App的回调收到回复
        final String[] reply = new String[1];
        webView.callHandler("askPage", "q", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                reply[0] = data;
            }
        });
        String callbackId = null;
        for (JSONObject message : TestSupport.pageMessages()) {
            if ("askPage".equals(message.optString("handlerName"))) {
                callbackId = message.getString("callbackId");
            }
        }
        pageSendsRaw(new JSONObject().put("responseId", callbackId).put("responseData", "answer"));
        assertEquals("answer", reply[0]);
    }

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

        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("file:///android_asset/dist/index.html");
        TestSupport.idle();
        String bridgeJs = new String(Files.readAllBytes(Paths.get("src/main/assets/js/javascriptBridge.js")), StandardCharsets.UTF_8);
        assertTrue(TestSupport.SCRIPTS.contains(bridgeJs));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void switchingGpsOnLocatesForThePage() throws Exception {
        BridgeJobsTest.deviceAt(activity, 30.25, 120.17, "浙江省杭州市西湖区");
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.settle();

        pageAction(webView, "getLocation", "");
        assertEquals("请开启GPS定位服务", ShadowToast.getTextOfLatestToast());
        assertNull(lastCall("bridgeSuccessCallback"));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.settle();
        JSONObject location = new JSONObject(answer("bridgeSuccessCallback").getString("callbackData"));
        assertEquals("浙江省杭州市西湖区", location.getString("Address"));
    }

    @Test
    public void destroyUnregistersEachReceiverOnce() {
        controller.pause().stop().destroy();

        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof MainActivity.GpsStatusReceiver);
        }
    }
}
