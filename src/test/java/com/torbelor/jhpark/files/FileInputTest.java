/*
 * Drives the page's file input through the activity's web chrome client and checks each way it can
 * end: the photo popup's album and camera choices, the system chooser for types that aren't
 * images, and every way of choosing nothing. Each test starts MainActivity with storage granted
 * and opens an input whose callback appends what it receives to answers. It clicks popup entries
 * by id, then plays the started activity's result back with answer. Returned images are measured
 * only for their bounds, so scaling and rotation are checked as width-by-height strings. The popup
 * is read by reflection on each call, so the window the activity holds at that moment is seen.
 */
package com.torbelor.jhpark.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.PopupWindow;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.TestSupport;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.base.BaseWebViewActivity;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The page's file inputs: the photo popup, the gallery picker, the camera and the system chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PageShadow.class)
public class FileInputTest {

    /**
     * Set by start(), so every test must call it before input, popup or started.
     */
    private MainActivity activity;
    private BridgeWebView webView;
    // What the page's callbacks received, null for an empty answer
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; start() is left to each test so it can register providers or
        // change permissions first.
        TestSupport.reset();
    }

    /** MainActivity with storage granted. */
    private void start() throws Exception {
        // CAMERA is not in this list, so choosing the camera goes through a permission request,
        // which the denial case relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = TestSupport.startMain(true).get();
        webView = activity.findViewById(R.id.webview);
    }

    /** The page's file input with these accept types; mode 1 is multiple. */
    private void input(final int mode, final String... types) {
        // Calls the chrome client the activity installed, as WebView would when the page's input
        // is tapped; every answer, null included, is recorded so tests can count them.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        }, new WebChromeClient.FileChooserParams() {
            // Only mode and accept types carry information here; capture is off and the rest are
            // null, so the choice of popup or chooser rests on the types alone.
            public int getMode() {
                return mode;
            }

            public String[] getAcceptTypes() {
                return types;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        // Lets posted work run so the popup or chooser is up before the test checks it.
        TestSupport.idle();
    }

    private PopupWindow popup() throws Exception {
        // photoPopupWindow is private to BaseWebViewActivity, so it is looked up on that declared
        // class, not on MainActivity.
        Field field = BaseWebViewActivity.class.getDeclaredField("photoPopupWindow");
        field.setAccessible(true);
        return (PopupWindow) field.get(activity);
    }

    private void click(int id) throws Exception {
        // The entry is found inside the popup's own content view, not the activity's layout.
        popup().getContentView().findViewById(id).performClick();
        TestSupport.idle();
    }

    private ShadowActivity.IntentForResult started() {
        // Takes the next start-for-result off Robolectric's queue, or null when nothing was
        // started; each call consumes one, so the order of calls matters.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int result, Intent data) {
        // Robolectric routes the result by matching this exact intent, so the request returned by
        // started() must be the one passed back.
        shadowOf(activity).receiveResult(request.intent, result, data);
        TestSupport.idle();
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size at quality 100; only its dimensions matter to the
        // tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        return out.toByteArray();
    }

    private static String size(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads bounds without decoding pixels; it uses the Uri's path, so it works only on images
        // the app saved to disk as file Uris.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void albumImagesAreScaledSavedAndGivenToThePage() throws Exception {
        start();
        // Mode 1 with an image type opens the photo popup rather than a chooser.
        input(1, "image/*");
        assertTrue(popup().isShowing());
        click(R.id.tv_photo_album);
        // a choice closes the popup without dropping the page's callback
        assertFalse(popup().isShowing());
        assertTrue(answers.isEmpty());
        ShadowActivity.IntentForResult picker = started();
        assertEquals(4625, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Mode 1 turns into EXTRA_ALLOW_MULTIPLE on the gallery intent.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // First pick: a 100x50 PNG on disk, reached through a file Uri.
        File file = File.createTempFile("pick", ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(image(100, 50, Bitmap.CompressFormat.PNG));
        out.close();
        Uri content = Uri.parse("content://media/external/images/7");
        // Second pick: a 50x40 JPEG known only by a content Uri, served from the shadow content
        // resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream(image(50, 40, Bitmap.CompressFormat.JPEG)));
        // Both picks travel as ClipData, as a multi-select gallery returns them; the file Uri is
        // item 0 and the content Uri item 1.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(file));
        clip.addItem(new ClipData.Item(content));
        Intent data = new Intent();
        data.setClipData(clip);
        answer(picker, Activity.RESULT_OK, data);

        // One answer for the whole pick, holding both images in pick order.
        assertEquals(1, answers.size());
        Uri[] uris = answers.get(0);
        assertEquals(2, uris.length);
        // Each side is scaled by 0.6: 100x50 becomes 60x30 and 50x40 becomes 30x24, and both come
        // back as files.
        assertEquals("60x30", size(uris[0]));
        assertEquals("30x24", size(uris[1]));
        // The scaled copy lives under the app's image folder, not at the picked file's path.
        assertTrue(uris[0].getPath().startsWith(GlobalSettings.IMAGE_FILE));
    }

    @Test
    public void singleImageInputPicksOneAndReadsTheAnswersData() throws Exception {
        start();
        // Two image types in mode 0: still the popup, but a single pick.
        input(0, "image/png", "image/jpeg");
        click(R.id.tv_photo_album);
        ShadowActivity.IntentForResult picker = started();
        assertFalse(picker.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        Uri content = Uri.parse("content://media/external/images/8");
        shadowOf(activity.getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream(image(10, 20, Bitmap.CompressFormat.PNG)));
        // A single pick comes back in the result's data, not as ClipData.
        answer(picker, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(1, answers.get(0).length);
        // The same 0.6 factor: 10x20 becomes 6x12.
        assertEquals("6x12", size(answers.get(0)[0]));
    }

    /**
     * Native graphics makes the bitmaps real JPEGs, so their EXIF orientation can be written and
     * read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsTurnedUprightAndHalved() throws Exception {
        // Installs MediaProvider under the media store authority before start(), so the camera
        // path gets a file Uri back from it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        // storage taken back in the settings: the page's input waits while it is granted again
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        input(0, "image/*");
        click(R.id.tv_photo_camera);
        // Robolectric records the permission request as a started activity whose extra lists the
        // permissions asked for.
        String[] asked = started().intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
        // 0; the waiting camera choice then goes on.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        TestSupport.idle();
        // Nothing has been answered yet: the permission round trip kept the page's callback
        // pending.
        assertTrue(answers.isEmpty());
        ShadowActivity.IntentForResult camera = started();
        assertEquals(4626, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to the fixed save path, which the test then fills itself.
        assertEquals(GlobalSettings.IMAGE_SAVE_FILE_NAME, output.getPath());

        // the camera writes an 80x40 shot taken turned by 90 degrees
        FileOutputStream out = new FileOutputStream(GlobalSettings.IMAGE_SAVE_FILE_NAME);
        out.write(image(80, 40, Bitmap.CompressFormat.JPEG));
        out.close();
        ExifInterface exif = new ExifInterface(GlobalSettings.IMAGE_SAVE_FILE_NAME);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The camera's result carries no data; the shot is read from the save path.
        answer(camera, Activity.RESULT_OK, new Intent());

        assertEquals(1, answers.get(0).length);
        // Turning 80x40 by 90 degrees gives 40x80, and halving that gives 20x40.
        assertEquals("20x40", size(answers.get(0)[0]));

        // a photo that can't be read answers the page with none
        new File(GlobalSettings.IMAGE_SAVE_FILE_NAME).delete();
        // The permissions were granted above, so started() returns the camera request itself this
        // time.
        input(0, "image/*");
        click(R.id.tv_photo_camera);
        answer(started(), Activity.RESULT_OK, new Intent());
        assertNull(answers.get(1));
    }

    @Test
    public void noChoiceAnswersNullAndTheNextInputOpensAgain() throws Exception {
        start();
        // 取消
        input(0, "image/*");
        click(R.id.tv_photo_cancel);
        assertFalse(popup().isShowing());
        // back
        input(0, "image/*");
        activity.onBackPressed();
        assertFalse(popup().isShowing());
        // a cancelled picker
        input(0, "image/*");
        click(R.id.tv_photo_album);
        answer(started(), Activity.RESULT_CANCELED, null);
        // the camera permission denied
        input(0, "image/*");
        click(R.id.tv_photo_camera);
        // Only three answers so far: the camera choice is still waiting on its permission.
        assertEquals(3, answers.size());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().intent.getAction());
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        // A denial starts nothing further.
        assertNull(started());

        // Four inputs and four null answers: none was dropped or answered twice.
        assertEquals(4, answers.size());
        for (Uri[] answer : answers) {
            assertNull(answer);
        }
        input(0, "image/*");
        // The last null answer released the input, so a new one shows the popup again.
        assertTrue(popup().isShowing());
    }

    @Test
    public void otherFilesGoThroughTheSystemChooser() throws Exception {
        start();
        // one type that isn't an image is enough
        input(0, "image/png", "application/pdf");
        // A mix of types skips the popup and goes straight to the chooser.
        assertFalse(popup().isShowing());
        ShadowActivity.IntentForResult chooser = started();
        assertEquals(4624, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps a GET_CONTENT intent that accepts any type, not only the ones the page
        // listed.
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("*/*", target.getType());

        Uri doc = Uri.parse("content://downloads/doc.pdf");
        answer(chooser, Activity.RESULT_OK, new Intent().setData(doc));
        // A chosen Uri that isn't an image is passed through unchanged, not copied or scaled.
        assertEquals(doc, answers.get(0)[0]);
    }

    /** The device's media store: below target 30, Android gives the camera the file's Uri from its scan. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever method is called, answers under EXTRA_STREAM with a file Uri for the path
            // given as arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        /**
         * None of the other operations is used; each answers null or zero.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
