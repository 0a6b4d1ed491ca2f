/*
 * Checks how MainActivity handles a scanner result for the page's scan action. setUp starts the
 * backend and the activity, triggers a scan and keeps the scanner request. Each test plays a
 * result back with scanned, then checks either the login sent to the backend after a confirmation
 * dialog or the JSON the page's scan is resolved with. The backend is stopped after every test.
 */
package com.torbelor.jhpark.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.zxing.CaptureActivity;
import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import backend.BackendServer;

/** The page's scan: the scanner's answer is a web login to authorise or a place for the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class ScanTest {
    private BackendServer server;
    private MainActivity activity;
    /**
     * The pending scanner request; it is replaced when a test scans a second time, because results
     * are matched to its intent.
     */
    private ShadowActivity.IntentForResult scanner;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
        activity = TestSupport.startMain(true).get();
        BridgeWebView webView = activity.findViewById(R.id.webview);
        // The page's scan action opens the scanner, so every test starts with one request pending.
        TestSupport.pageAction(webView, "scan", "");
        scanner = shadowOf(activity).getNextStartedActivityForResult();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void scanned(int result, String text) {
        // The scanned text travels in the data extra; a null text sends no intent at all, as a
        // cancelled scanner does.
        shadowOf(activity).receiveResult(scanner.intent, result, text == null ? null : new Intent().putExtra("data", text));
        TestSupport.settle();
    }

    /** What the page's scan was resolved with, or null. */
    private static JSONObject scanAnswer() throws Exception {
        // Null when the page was never answered, as after a cancelled scan.
        String call = TestSupport.lastCall("bridgeSuccessCallback");
        if (call == null) {
            return null;
        }
        JSONObject message = new JSONObject(call);
        assertEquals("resolve_scan", message.getString("resolve"));
        // callbackData is itself a JSON string, so it is parsed a second time.
        return new JSONObject(message.getString("callbackData"));
    }

    @Test
    public void webLoginIsAuthorisedWithTheStoredToken() throws Exception {
        assertEquals(4737, scanner.requestCode);
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        SpUtil.setString("token", "tk42");
        // Everything after weblogincode= is the code, slashes and equals signs included, as the
        // login check below shows.
        scanned(Activity.RESULT_OK, "http://localhost/Member/Login?weblogincode=c0/de=99");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否授权登录？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The login reaches the backend asynchronously, so the test idles until it has been
        // recorded.
        TestSupport.idleUntil(() -> server.logins().size() == 1);
        Map<String, String> login = server.logins().get(0);
        assertEquals("c0/de=99", login.get("QRCodeValue"));
        assertEquals("tk42", login.get("Token"));
    }

    @Test
    public void webLoginCancelledSendsNothing() throws Exception {
        scanned(Activity.RESULT_OK, "http://localhost/Member/Login?weblogincode=c0de99");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertTrue(server.logins().isEmpty());
    }

    @Test
    public void meetingRoomAnswersThePagesScan() throws Exception {
        // The path segment after Subscribe/ becomes the ID.
        scanned(Activity.RESULT_OK, "http://localhost/MeetingRoom/Subscribe/R208");
        JSONObject answer = scanAnswer();
        assertEquals("MeetingRoom", answer.getString("type"));
        assertEquals("R208", answer.getString("ID"));
    }

    @Test
    public void activityAnswersThePagesScanWithItsId() throws Exception {
        // The fragment is percent-encoded: %2f is /, %3f is ? and %3d is =, so it reads
        // activityDetail/315?activityCode=X9 and the ID stops at the ?.
        scanned(Activity.RESULT_OK, "http://localhost/index.html#/activityDetail%2f315%3factivityCode%3dX9");
        JSONObject answer = scanAnswer();
        assertEquals("Activity", answer.getString("type"));
        assertEquals("315", answer.getString("ID"));

        // no activityCode: the id runs to the end
        TestSupport.pageAction(activity.findViewById(R.id.webview), "scan", "");
        // A second scan needs a fresh scanner request to answer.
        scanner = shadowOf(activity).getNextStartedActivityForResult();
        scanned(Activity.RESULT_OK, "http://localhost/index.html#/activityDetail%2f316");
        assertEquals("316", scanAnswer().getString("ID"));
    }

    @Test
    public void cancelledScanSendsNothing() throws Exception {
        scanned(Activity.RESULT_CANCELED, null);
        assertNull(scanAnswer());
        // No dialog appears either, so nothing can start a login.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
