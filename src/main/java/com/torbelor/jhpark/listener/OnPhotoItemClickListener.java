/*
 * Handles clicks on the photo popup. Item 0 asks for storage permissions and then opens a Matisse
 * image picker; item 1 asks for camera and storage permissions and then launches the system
 * camera, which writes to a fixed file. Results return to the activity under request codes 4625
 * and 4626. After each request the dismiss listener is told to close the popup, and it is told to
 * clear its callback when a permission is denied or the popup is dismissed. The field mode chooses
 * single or multiple picking, and setMode can change it between clicks.
 */
package com.torbelor.jhpark.listener;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.view.PhotoPopupWindow;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;

import java.io.File;

public class OnPhotoItemClickListener implements PhotoPopupWindow.OnItemClickListener {
    private Activity activity;
    /**
     * 0 limits the picker to one image; any other value allows up to nine.
     */
    private int mode;
    /**
     * May be null; every use below is guarded.
     */
    private OnPhotoDismissListener listener;


    public OnPhotoItemClickListener(Activity activity, int mode, OnPhotoDismissListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * Affects the next gallery grant as well, because onGranted reads the field when it runs, not
     * when the click happened.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onItemClick(int index) {
        // Final so that the camera branch's grant callback can fill it and start it; the gallery
        // branch never uses it.
        final Intent intent = new Intent();
        if (index == 0) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                    activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            Matisse.from(activity)
                                    .choose(MimeType.ofImage(), false)
                                    .countable(true)
                                    .maxSelectable(mode == 0 ? 1 : 9)
                                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                                    .thumbnailScale(0.85f)
                                    .imageEngine(new GlideEngine())
                                    .forResult(4625);
                        }

                        @Override
                        public void onDenied(String permission) {
                            // No image will arrive after a denial, so the page drops its pending
                            // callback.
                            if (listener != null) {
                                listener.onClearCallBack();
                            }
                            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(activity, "请开启写存储权限", Toast.LENGTH_SHORT).show();
                            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                Toast.makeText(activity, "请开读存储权限", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );
            // When the permissions were not already held, this check runs without waiting for the
            // user's answer, so the toast shows alongside the request.
            if (!PermissionsManager.getInstance().hasAllPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            })) {
                Toast.makeText(activity, "请到开启读写存储权限", Toast.LENGTH_SHORT).show();
            }
            // The popup closes whatever the permission outcome turns out to be.
            if (listener != null) {
                listener.onDismiss();
            }


        } else if (index == 1) {
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    },
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            builder.detectFileUriExposure();
                            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                            // Creates the IMAGE_FILE directory when it is missing, before the
                            // camera is asked to write its output.
                            File file = new File(GlobalSettings.IMAGE_FILE);
                            if (!file.exists()) {
                                file.mkdirs();
                            }

                            // With EXTRA_OUTPUT the camera writes the full photo to this fixed
                            // path instead of returning it in the result, so the caller reads the
                            // file from IMAGE_SAVE_FILE_NAME.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalSettings.IMAGE_SAVE_FILE_NAME)));
                            // The activity must match 4626 to tell a camera result apart from a
                            // gallery one.
                            activity.startActivityForResult(intent, 4626);
                        }

                        @Override
                        public void onDenied(String permission) {
                            if (listener != null) {
                                listener.onClearCallBack();
                            }
                            // The toast names the permission that the library reports as denied.
                            if (permission.equals(Manifest.permission.CAMERA)) {
                                Toast.makeText(activity, "请开启摄像头权限", Toast.LENGTH_SHORT).show();
                            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                Toast.makeText(activity, "请开启写存储权限", Toast.LENGTH_SHORT).show();
                            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                Toast.makeText(activity, "请开读存储权限", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            // Only the storage permissions are checked here, though the message also mentions the
            // camera. The page's callback stays for the photo taken once they are granted.
            if (!PermissionsManager.getInstance().hasAllPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            })) {
                Toast.makeText(activity, "请开启读写存储和摄像头权限", Toast.LENGTH_SHORT).show();
            }
            // As with the gallery, the popup closes right after the request.
            if (listener != null) {
                listener.onDismiss();
            }

        }
    }

    /**
     * Dismissing without choosing means no photo will come back, so the listener both closes and
     * clears its callback.
     */
    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
            listener.onClearCallBack();
        }
    }


    /**
     * onDismiss closes the popup; onClearCallBack tells the page to drop its pending photo
     * callback whenever no picture will be delivered.
     */
    public interface OnPhotoDismissListener {
        void onDismiss();

        void onClearCallBack();
    }
}
