/*
 * Robolectric tests for the app's version checks. Each update test writes versions.json into the
 * backend's data folder before starting MainActivity or a request, because the server reads that
 * file again on every request. The tests then wait for update dialogs, which are picked out of
 * every dialog Robolectric has shown by their update_content view. Hot-update tests also serve a
 * zip that the app unpacks into files/dist and record the saved version keys in SpUtil. The last
 * two tests check FileUtil's file rules and the APK install path that follows a permission screen,
 * with no backend data involved.
 */
package com.torbelor.jhpark.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.callback.IRequestCallback;
import com.torbelor.jhpark.http.entity.Version;
import com.torbelor.jhpark.http.request.VersionRequest;
import com.torbelor.jhpark.model.VersionModel;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.FileUtil;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.BackendServer;

/** App update and hot update of the H5 bundle, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class UpdateTest {
    /**
     * Started fresh for each test and stopped after it; versionModelChecksUpdate also stops it
     * partway so that the next request fails.
     */
    private BackendServer server;
    private MainActivity activity;
    /**
     * Names of the IRequestCallback methods in the order they ran, filled by the callback in
     * versionModelChecksUpdate and polled by until().
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.startBackend();
        // storage for the download; the storage group stays unanswered, so only 4633 loads a page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The backend's newest app version and H5 version (the app's own version is 1.0.0.5). */
    private void versions(String app, String hot, boolean mustHot) throws Exception {
        // The server keeps the records that match the request's parameters and answers with the
        // highest Version, so the app record, the H5 record (the one whose FilePath points at
        // files/hot.zip) and the Product/Platform record are told apart only by their fields.
        // mustHot goes in unquoted, so it stays a JSON boolean.
        String json = "[{\"TypeID\":1,\"EditionTypeID\":1,\"Version\":\"" + app + "\",\"IsValid\":true,\"Remark\":\"app " + app
                + "\",\"FileSize\":\"12MB\",\"FilePath\":\"\",\"IsMustUpdate\":false},"
                + "{\"UpdateTypeID\":5,\"EditionTypeID\":1,\"Version\":\"" + hot + "\",\"IsValid\":true,\"Remark\":\"hot " + hot
                + "\",\"FileSize\":\"1MB\",\"FilePath\":\"http://localhost:8765/files/hot.zip\",\"IsMustUpdate\":" + mustHot + "},"
                + "{\"Product\":\"iParkE01\",\"Platform\":\"AndriodPhone\",\"Version\":\"" + app + "\",\"IsValid\":true,\"Remark\":\"app " + app + "\"}]";
        // Overwrites any earlier file, so a test may change the versions after the app has
        // started, as pageChecksNewVersion does.
        Files.write(new File(server.dataDir(), "versions.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments come in pairs of entry name and text; a null text writes an empty entry, which is
     * how the "dist/" folder entry is made.
     */
    private static void zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) {
                    out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
    }

    private void start() throws Exception {
        // Called only after versions(), because the startup version check reads versions.json as
        // soon as the activity starts.
        activity = TestSupport.startMain(true).get();
    }

    /** The update dialogs shown so far. */
    private static List<Dialog> updates() {
        // Dialogs without update_content are skipped, so other dialogs shown during the test don't
        // change the count.
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.update_content) != null) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the n-th update dialog and gives its remark. */
    private static String shown(final int n) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return updates().size() >= n;
            }
        });
        return text(updates().get(n - 1), R.id.update_content);
    }

    /** Lets both version requests answer, then checks that no further dialog came. */
    private static void noneAfter(int n) {
        // A missing dialog has no event to wait for, so this settles a fixed number of times and
        // then checks the count.
        for (int i = 0; i < 8; i++) {
            TestSupport.settle();
        }
        assertEquals(n, updates().size());
    }

    private void until(final String call) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains(call);
            }
        });
    }

    @Test
    public void newerAppOpensDownloadPage() throws Exception {
        // versions compare by number: 1.0.0.10 is newer than 1.0.0.5
        versions("1.0.0.10", "1.0.0.5", true);
        start();
        assertEquals("app 1.0.0.10", shown(1));
        Dialog dialog = updates().get(0);
        dialog.findViewById(R.id.update_btn).performClick();
        // The update button of an app update opens the download page in a browser through
        // ACTION_VIEW and dismisses the dialog.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://localhost:8765/appdown.html", intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void mandatoryHotUpdateReplacesThePage() throws Exception {
        // The zip holds a dist/ folder entry and two files under it; the assertions below expect
        // them unpacked under the app's files folder.
        zip(new File(server.dataDir(), "files/hot.zip"), "dist/", null,
                "dist/index.html", "<html>hot</html>", "dist/js/app.js", "var v = 6;");
        versions("1.0.0.5", "1.0.0.6", true);
        start();
        assertEquals("hot 1.0.0.6", shown(1));
        final Dialog dialog = updates().get(0);
        // A mandatory hot update (IsMustUpdate true) gives a dialog that can't be cancelled; the
        // optional test below checks the opposite.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.update_btn).performClick();
        // The click swaps the tip layout for the progress layout in the same dialog, rather than
        // opening a new one.
        assertEquals(View.GONE, dialog.findViewById(R.id.update_tip_layout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_progress_layout).getVisibility());
        TestSupport.idle();
        // The xhdpi qualifier on this test fixes the density under which the progress bar's
        // laid-out width is checked.
        assertTrue(dialog.findViewById(R.id.update_progressbar).getWidth() >= 400);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1.0.0.6".equals(SpUtil.getString("hot_version_code"));
            }
        });
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.update_progressbar)).getProgress());
        assertEquals("100%", text(dialog, R.id.update_progress_text));
        assertFalse(dialog.isShowing());
        File dist = new File(activity.getFilesDir(), "dist");
        assertEquals("<html>hot</html>", new String(Files.readAllBytes(new File(dist, "index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dist, "js/app.js").isFile());
        // Lets the activity reload its web view from the unpacked index.html as a file URL.
        TestSupport.settle();
        BridgeWebView webView = activity.findViewById(R.id.webview);
        assertEquals("file://" + dist.getPath() + "/index.html", shadowOf(webView).getLastLoadedUrl());

        // the same H5 version again is no longer newer
        new VersionRequest(activity).getNewVersion();
        noneAfter(1);
    }

    @Test
    public void optionalHotUpdateDownloadsInBackground() throws Exception {
        zip(new File(server.dataDir(), "files/hot.zip"), "index.html", "<html>hot</html>");
        versions("1.0.0.5", "1.0.0.6", false);
        start();
        assertEquals("hot 1.0.0.6", shown(1));
        assertTrue(shadowOf(updates().get(0)).isCancelable());
        // Without any click, the optional update still downloads; its version is saved under the
        // temp key, while hot_version_code stays empty.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1.0.0.6".equals(SpUtil.getString("hot_version_temp_code"));
            }
        });
        assertEquals("", SpUtil.getString("hot_version_code"));
    }

    @Test
    public void pageChecksNewVersion() throws Exception {
        start();
        noneAfter(0);
        versions("1.0.1", "1.0.0.5", true);
        TestSupport.pageAction((BridgeWebView) activity.findViewById(R.id.webview), "checkNewVersion", "");
        assertEquals("app 1.0.1", shown(1));
    }

    @Test
    public void versionModelChecksUpdate() throws Exception {
        versions("1.0.1", "1.0.0.5", true);
        IRequestCallback<Version> callback = new IRequestCallback<Version>() {
            public void requestSuccess(Version version) {
                calls.add("success " + version.Version + " " + version.Remark);
            }

            public void requestError(String message) {
                calls.add("error");
            }

            public void requestComplete() {
                calls.add("complete");
            }
        };
        // On success the callback gets requestSuccess and then requestComplete, in that order.
        new VersionModel().checkUpdate(new HashMap<String, Object>(), callback);
        until("complete");
        assertEquals(Arrays.asList("success 1.0.1 app 1.0.1", "complete"), calls);
        // With the server down, the same call reaches only requestError, with no requestComplete
        // after it.
        server.stop();
        calls.clear();
        new VersionModel().checkUpdate(new HashMap<String, Object>(), callback);
        until("error");
        assertEquals(Arrays.asList("error"), calls);
    }

    @Test
    public void fileRulesNameExpireAndMove() throws Exception {
        // Only the last path segment is returned, even when a parent folder's name holds a dot.
        assertEquals("hot", FileUtil.getFileName("/cache.d/hot"));
        File dir = Files.createTempDirectory("files").toFile();
        File fresh = new File(dir, "fresh");
        File old = new File(dir, "old");
        fresh.createNewFile();
        old.createNewFile();
        fresh.setLastModified(System.currentTimeMillis() - 1000);
        // 8 days old against a 7-day limit is removed, while the file that is one second old
        // stays.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        FileUtil.delAllExpiredFile(dir.getPath(), 7);
        assertTrue(fresh.exists());
        assertFalse(old.exists());
        // a move that can't copy keeps the file
        assertFalse(FileUtil.moveOrRewriteFile(fresh.getPath(), dir + "/none/fresh"));
        assertTrue(fresh.exists());
    }

    @Test
    public void installsApkAfterPermissionScreen() throws Exception {
        start();
        // The bus post with the APK path comes first, so that the activity has a path to install
        // when the result arrives.
        Rxbus.getInstance().post(4632, "/sdcard/app.apk");
        TestSupport.settle();
        // Drops whatever the post started, so the next check sees only what the activity result
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the unknown-sources permission granted, the result for request 4629 starts the
        // installer with the file URL of the posted path.
        shadowOf(activity).callOnActivityResult(4629, Activity.RESULT_OK, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("file:///sdcard/app.apk", intent.getDataString());

        // With the permission still off, nothing is started and a toast says the APK can't be
        // installed without it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(activity).callOnActivityResult(4629, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("未开启未知应用来源权限无法安装", ShadowToast.getTextOfLatestToast());
    }

}
