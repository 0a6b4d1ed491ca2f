/*
 * Robolectric tests for push: page actions that set the JPush alias and tags or stop and resume
 * push, JPush broadcasts that update the badge count, post a notification or open MainActivity,
 * and connectivity broadcasts that toast or refresh the page. The JPushInterface fields alias,
 * tags and stopped are static, so setUp clears them before each test along with TestSupport state,
 * and a backend runs for each test.
 */
package com.torbelor.jhpark.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import backend.BackendServer;
import cn.jpush.android.api.JPushInterface;

/** Push from the page and JPush's broadcasts, and the network watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class PushTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Static fields outlive a test, so they are cleared here to keep one test's registration
        // out of the next.
        JPushInterface.alias = null;
        JPushInterface.tags.clear();
        JPushInterface.stopped = false;
        server = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageRegistersAliasTagsAndSwitchesPush() throws Exception {
        WebView web = TestSupport.startMain(true).get().findViewById(R.id.webview);
        // The alias arrives as a double's string form and is set as the whole number: 1.23456789E8
        // becomes "123456789".
        TestSupport.pageAction(web, "jpushRegister", "1.23456789E8");
        assertEquals("123456789", JPushInterface.alias);
        // A comma-separated list becomes a tag set, and an empty string clears it.
        TestSupport.pageAction(web, "jpushRegisterTag", "a,b");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), JPushInterface.tags);
        TestSupport.pageAction(web, "jpushRegisterTag", "");
        assertTrue(JPushInterface.tags.isEmpty());

        TestSupport.pageAction(web, "jpushRegisterTag", "c");
        // Clears the alias and the tags together.
        TestSupport.pageAction(web, "jpushRemove", "");
        assertNull(JPushInterface.alias);
        assertTrue(JPushInterface.tags.isEmpty());

        TestSupport.pageAction(web, "jpush", "false");
        assertTrue(JPushInterface.stopped);
        // the next start keeps push stopped
        JPushInterface.stopped = false;
        WebView next = TestSupport.startMain(true).get().findViewById(R.id.webview);
        assertTrue(JPushInterface.stopped);
        // "true" resumes push, yet is_receive reads false afterwards.
        TestSupport.pageAction(next, "jpush", "true");
        assertFalse(JPushInterface.stopped);
        assertFalse(SpUtil.getBoolean("is_receive"));
    }

    @Test
    public void jpushBroadcastsBadgeNotifyAndOpen() {
        Intent received = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.EXTRA", "{}");
        app.sendBroadcast(received);
        app.sendBroadcast(received);
        // Broadcast receivers run on the main looper, so idle is needed before reading the count.
        TestSupport.idle();
        assertEquals(2, SpUtil.getInt("num"));

        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", "会议改到三点"));
        TestSupport.idle();
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.app_name), shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("会议改到三点", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", "{}"));
        TestSupport.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("flag", 0));
    }

    @Test
    public void lostNetworkToastsAndNetworkRefreshesPage() throws Exception {
        TestSupport.startMain(true);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals("请打开网络链接", ShadowToast.getTextOfLatestToast());

        TestSupport.SCRIPTS.clear();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle();
        assertEquals(1, TestSupport.pageMessages().stream().filter(m -> "refresh".equals(m.optString("handlerName"))).count());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // The detailed state and the state both follow the connected flag. The subtype is 0 and
        // the network is marked available.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
