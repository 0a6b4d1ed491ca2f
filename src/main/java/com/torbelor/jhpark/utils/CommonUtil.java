/*
 * Stateless static helpers built on an Android Context. They cover paths and versions, network and
 * foreground checks, permission and device ID lookups, cache clearing and photo EXIF rotation.
 * Others fire intents that install an APK, open a map or launch a WeChat mini program. Stored
 * values come from SpUtil and GlobalSettings.
 */
package com.torbelor.jhpark.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torbelor.jhpark.app.App;
import com.torbelor.jhpark.callback.CheckPermissionCallback;
import com.torbelor.jhpark.callback.ICheckDeviceIDCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class CommonUtil {

    /**
     * H5页面的运行目录
     */
    public static String getFilePath(Context context) {
        // Ends with a separator, so callers append names directly, as App does with
        // "dist/index.html".
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetSystemUsable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // info is null when there is no active network, which counts as unusable.
        return info != null && info.isConnected();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 热更新版本号，未热更新时为应用版本号
     */
    public static String getHotVersion() {
        String hotVersion = SpUtil.getString("hot_version_code");
        // An unset or empty stored value falls back to the installed versionName, so an install
        // that has never hot-updated reports its own version.
        if (TextUtils.isEmpty(hotVersion)) {
            return getVersionName(App.getInstance());
        }
        return hotVersion;
    }

    /**
     * 生成不重复的文件名，保留扩展名
     */
    public static String getRandomFileName(String fileName) {
        // Example: "a.photo.png" keeps ".png" and gets a random UUID in front; a null name or a
        // name without a dot gives a bare UUID.
        int index = fileName == null ? -1 : fileName.lastIndexOf(".");
        return UUID.randomUUID().toString() + (index > -1 ? fileName.substring(index) : "");
    }

    public static void checkPermission(Context context, String[] permissions, final CheckPermissionCallback callback) {
        // context must be an Activity, or the cast throws ClassCastException. Denials are ignored,
        // so the callback hears nothing when any permission is refused.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context, permissions,
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        callback.granted();
                    }

                    @Override
                    public void onDenied(String permission) {
                    }
                });
    }

    /**
     * 获取设备号，需要READ_PHONE_STATE权限
     */
    @SuppressWarnings("deprecation")
    public static void checkDeviceId(Activity activity, ICheckDeviceIDCallback callback) {
        // A missing grant reports deny at once, without asking the user.
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            callback.deny();
            return;
        }
        try {
            TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // The lookup can still throw SecurityException on newer systems; that case is also
            // reported as deny.
            callback.granted(manager.getDeviceId());
        } catch (SecurityException e) {
            callback.deny();
        }
    }

    /**
     * 安装APK
     */
    public static void installApk(Context context, String file) {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打开微信小程序
     */
    public static void launcherMiniProgram(Context context, String appid, String path) {
        // Uses the app ID stored in GlobalSettings; the appid argument goes into userName and
        // picks the mini program to open.
        IWXAPI api = WXAPIFactory.createWXAPI(context, GlobalSettings.WECHAT_APP_ID);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = appid;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /**
     * 在地图中打开地址
     */
    public static void gotoMap(Context context, String address) {
        // The 0,0 centre lets the map app search the query instead; e.g. "A St 1" becomes
        // geo:0,0?q=A%20St%201. With no app able to handle geo Uris, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        context.startActivity(intent);
    }

    /**
     * 清除WebView缓存和应用缓存目录
     */
    public static void clearCache(Context context) {
        // A throwaway WebView exists only to call clearCache(true), which clears the cache shared
        // by all WebViews in the app, disk files included. Creating it requires the UI thread.
        new WebView(context).clearCache(true);
        FileUtil.deleteFiles(context.getCacheDir());
    }

    /**
     * 读取图片的旋转角度
     */
    public static int getBitmapDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; flipped or transposed orientations, and
            // read errors, give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 应用是否在前台
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // Returns false when the list is unavailable or this package has no process in it. Only
        // exact IMPORTANCE_FOREGROUND counts as foreground.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.processName.equals(context.getPackageName())) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
