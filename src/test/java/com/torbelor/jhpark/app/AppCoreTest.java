/*
 * Robolectric tests of MainActivity's start-up and lifecycle: the privacy tip on first launch and
 * its agreement link, accepting and cancelling it, falling back to the bundled page when the page
 * files cannot be copied, the splash ad countdown, back through the page history with a double
 * press to exit, and the network check on resume. Before each test the app's shared singletons are
 * reset and the local backend starts on a fresh copy of the sample data; after it the backend
 * stops. TestSupport drives the activity and records each script sent to the WebView, so
 * assertions can read what the page received.
 */
package com.torbelor.jhpark.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.BrowserActivity;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class AppCoreTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own copy of the sample
     * data and may edit it, as noBannerOnlyHidesTheSplash does with banners.json.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity starts, because the bus and pending permission answers
        // outlive an earlier test.
        TestSupport.reset();
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static BridgeWebView web(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void firstLaunchShowsTipThatStartsTheAppOnAccept() throws Exception {
        // With show_tip false the activity stops at the tip dialog and loads no page until the tip
        // is accepted.
        MainActivity activity = TestSupport.startMain(false).get();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertNull(shadowOf(web(activity)).getLastLoadedUrl());

        // The first clickable span in the tip text opens the page's agreement route, without its
        // header, in BrowserActivity.
        TextView content = tip.findViewById(R.id.tip_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getStringExtra("url").endsWith("dist/index.html#/agreement?showheader=false"));

        // Accepting copies dist into the app's file path, stores show_tip true, closes the tip and
        // loads the copied index.html; the loading dialog shown meanwhile must end dismissed, the
        // location client built and READ_PHONE_STATE requested.
        tip.findViewById(R.id.tip_confirm).performClick();
        String page = "file://" + CommonUtil.getFilePath(activity) + "dist/index.html";
        TestSupport.idleUntil(() -> page.equals(shadowOf(web(activity)).getLastLoadedUrl()));
        assertTrue(new File(CommonUtil.getFilePath(activity), "dist/index.html").exists());
        assertTrue(SpUtil.getBoolean("show_tip"));
        assertFalse(tip.isShowing());
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadingDailog && !d.isShowing()));
        assertNotNull(activity.aLocationClient);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.READ_PHONE_STATE"));

        // A later launch with the tip already accepted must not show any new dialog, so the count
        // of shown dialogs stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TestSupport.startMain(true);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cancellingTheTipExits() throws Exception {
        MainActivity activity = TestSupport.startMain(false).get();
        // Cancel both finishes the activity and kills the process.
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_cancle).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void failedCopyLoadsTheBundledPage() throws Exception {
        MainActivity activity = TestSupport.startMain(false).get();
        File runtime = new File(CommonUtil.getFilePath(activity));
        // A plain file named dist blocks the directory the copy needs, so the copy fails and the
        // page is loaded from android_asset instead.
        Files.write(new File(runtime, "dist").toPath(), new byte[]{1});
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_confirm).performClick();
        TestSupport.idleUntil(() -> "file:///android_asset/dist/index.html".equals(shadowOf(web(activity)).getLastLoadedUrl()));
    }

    @Test
    public void splashAdCountsDownAfterThePageLoads() throws Exception {
        // show_ads makes start-up fetch a banner from the backend; the test waits until Glide has
        // set it on the ad image.
        SpUtil.setBoolean("show_ads", true);
        MainActivity activity = TestSupport.startMain(true).get();
        ImageView ad = activity.findViewById(R.id.main_iv);
        TestSupport.idleUntil(() -> ad.getDrawable() instanceof GlideDrawable);
        View layer = activity.findViewById(R.id.main_layout);
        TextView seconds = activity.findViewById(R.id.main_second_textview);

        // Reporting the page finished once the ad is drawn, then idling 1500 ms, swaps the splash
        // image for the ad layer.
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), web(activity).getUrl());
        TestSupport.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, activity.findViewById(R.id.main_imageview).getVisibility());
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The label steps 2s, 1s, 0s, one per second, and one more second hides the layer: 1500 +
        // 3000 + 1000 = 5500 ms of idle time in all.
        for (String label : new String[]{"2s", "1s", "0s"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals(label, seconds.getText().toString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, layer.getVisibility());

        // Clicking the ad opens its link in a view intent and hides the layer; the layer is shown
        // again by hand so the skip label can be checked the same way.
        layer.setVisibility(View.VISIBLE);
        ad.performClick();
        assertEquals("http://localhost:8765/ad.html", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, layer.getVisibility());
        layer.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.main_jump_textview).performClick();
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void noBannerOnlyHidesTheSplash() throws Exception {
        // An empty banner list leaves nothing to show, so after the same 1500 ms both the splash
        // image and the ad layer are gone.
        Files.write(new File(server.dataDir(), "banners.json").toPath(), "[]".getBytes());
        SpUtil.setBoolean("show_ads", true);
        MainActivity activity = TestSupport.startMain(true).get();
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), web(activity).getUrl());
        TestSupport.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, activity.findViewById(R.id.main_imageview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void backWalksTheHistoryAndExitsTwiceFromTopRoutes() throws Exception {
        MainActivity activity = TestSupport.startMain(true).get();
        BridgeWebView webView = web(activity);
        // Two pushed entries give the WebView a history, so the first back only returns to #/info
        // with no toast; at #/info back shows the press-again toast and a second back finishes the
        // activity.
        shadowOf(webView).pushEntryToHistory("file:///index.html#/info");
        shadowOf(webView).pushEntryToHistory("file:///index.html#/news/1");
        activity.onBackPressed();
        assertEquals("file:///index.html#/info", webView.getUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeOfflineToastsAndRefreshesThePage() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain(true);
        MainActivity activity = controller.get();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // No active network makes the resume check see the device offline; SCRIPTS is cleared
        // first so lastCall finds only a refresh sent by this resume.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.SCRIPTS.clear();
        controller.pause().resume();
        TestSupport.settle();
        assertEquals("网络链接不通，请切换网络", ShadowToast.getTextOfLatestToast());
        assertNotNull(TestSupport.lastCall("refresh"));
    }
}
