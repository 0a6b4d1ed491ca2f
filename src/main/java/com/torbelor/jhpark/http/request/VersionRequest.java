/*
 * Checks the server for a newer full app version and then for a newer hot-update package, and
 * drives the update dialog, download, unpacking and install of that package. getNewVersion
 * compares the server version with the installed version name. Only when that is not newer or not
 * valid does getHotVersion compare against CommonUtil.getHotVersion. Both checks open the same
 * dialog through alert, which starts download; a user-started package download then unpacks
 * through archiverFile. The dialog, its progress views, hotVersion and the downloading flag are
 * instance state shared by these asynchronous steps, and alert is the only place that sets the
 * progress views.
 */
package com.torbelor.jhpark.http.request;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.callback.CheckPermissionCallback;
import com.torbelor.jhpark.http.entity.Version;
import com.torbelor.jhpark.listener.ArchiverListener;
import com.torbelor.jhpark.listener.DownloadListener;
import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.DownloadUtil;
import com.torbelor.jhpark.utils.FileUtil;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.utils.archiver.ArchiverManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class VersionRequest {
    private Context context;
    private Dialog dialog;
    private TextView textView;
    private ProgressBar progressBar;
    /**
     * Last hot-update response, kept in a field so the download listeners and archiverFile can
     * read its Version after the asynchronous steps.
     */
    private Version hotVersion;
    /**
     * Set when a user-started package download begins and cleared only after every unpacked entry
     * is copied. alert will not show the dialog while it is set.
     */
    private boolean downloading = false;
    private Subscription progressSubscription;

    /**
     * Messages with what 1 carry a ready-made percentage string. Posting them here updates
     * textView on the looper of the thread that built this object, not directly from the download
     * listener.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                textView.setText(msg.obj.toString());
            }
        }
    };

    public VersionRequest(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
    }

    /**
     * A valid, newer full version opens the dialog with a null file path, so its button sends the
     * user to the app download link. Otherwise the hot-update check follows. An empty body or a
     * network failure ends the chain with no hot-update check.
     */
    public void getNewVersion() {
        RequestParams params = new RequestParams();
        String getUrl = context.getString(R.string.base_url) + "MobileApp/AppVersion/GetNewVersion?typeID=1&EditionTypeID=1";
        get(getUrl, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (responseInfo != null && !TextUtils.isEmpty(responseInfo.result.toString())) {
                    Version version = GsonUtil.fromJson(responseInfo.result.toString(), Version.class);
                    if (version != null && !TextUtils.isEmpty(version.Version) && version.IsValid) {
                        String code = CommonUtil.getVersionName(context);
                        String newCode = version.Version;
                        boolean newFlag = isNewer(code, newCode);
                        if (newFlag) {
                            alert(version.Remark, version.FileSize, null, version.IsMustUpdate);
                        } else {
                            getHotVersion();
                        }
                    } else {
                        getHotVersion();
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                System.out.println("error:" + s);
            }
        });
    }

    private void getHotVersion() {
        RequestParams params = new RequestParams();
        String getUrl = context.getString(R.string.base_url) + "MobileApp/AppVersion/GetNewVersion?UpdateTypeID=5&EditionTypeID=1";
        get(getUrl, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (responseInfo != null && !TextUtils.isEmpty(responseInfo.result.toString())) {
                    // Stored in the field, not a local, because the download callbacks and
                    // archiverFile later save this Version to preferences.
                    hotVersion = GsonUtil.fromJson(responseInfo.result.toString(), Version.class);
                    if (hotVersion != null && !TextUtils.isEmpty(hotVersion.Version) && hotVersion.IsValid) {
                        String newCode = hotVersion.Version;
                        // Compared against the locally recorded hot version, not the app's version
                        // name. An equal or older server version shows nothing.
                        String code = CommonUtil.getHotVersion();
                        boolean newFlag = isNewer(code, newCode);
                        if (newFlag) {
                            alert(hotVersion.Remark, hotVersion.FileSize, hotVersion.FilePath, hotVersion.IsMustUpdate);
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                System.out.println("error:" + s);
            }
        });
    }

    /**
     * 版本号newCode是否比code新，按点分段逐段比较
     */
    private static boolean isNewer(String code, String newCode) {
        // Segments are parsed as integers, so "1.2.10" beats "1.2.9": 1 and 2 tie, then 10 > 9
        // returns true. A non-numeric segment makes Integer.parseInt throw NumberFormatException.
        String[] oldVersions = code.split("\\.");
        String[] newVersions = newCode.split("\\.");
        int len = oldVersions.length > newVersions.length ? oldVersions.length : newVersions.length;
        for (int i = 0; i < len; i++) {
            // A segment one side lacks counts as 0, so 1.0.0.1 is newer than 1.0.0.
            int newVer = i < newVersions.length ? Integer.parseInt(newVersions[i]) : 0;
            int oldVer = i < oldVersions.length ? Integer.parseInt(oldVersions[i]) : 0;
            if (newVer > oldVer) {
                return true;
            }
            if (newVer < oldVer) {
                return false;
            }
        }
        // Every segment tied, for example "2.0" against "2.0.0", so nothing is newer.
        return false;
    }

    /**
     * Builds the update dialog from the activity_update layout and keeps its progress views in
     * fields for the download listeners. An optional update makes the dialog cancellable and
     * starts a background download at once. A mandatory update stays uncancellable until the user
     * presses the button.
     */
    private void alert(String content, String fileSize, final String filePath, boolean isMust) {
        View layout = LayoutInflater.from(context).inflate(R.layout.activity_update, null);
        TextView txtTitle = layout.findViewById(R.id.update_title);
        TextView txtContent = layout.findViewById(R.id.update_content);
        progressBar = layout.findViewById(R.id.update_progressbar);
        textView = layout.findViewById(R.id.update_progress_text);
        Button btn = layout.findViewById(R.id.update_btn);
        final LinearLayout tip_layout = layout.findViewById(R.id.update_tip_layout);
        final LinearLayout progress_layout = layout.findViewById(R.id.update_progress_layout);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.alpha = 1.0f;
        dialogWindow.setAttributes(params);
        if (!isMust) {
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            download(filePath, false);
        }
        // Only the shown dialog's progress text listens.
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
        }
        // Progress values posted under key 4742 are shown as a percentage. Delivery moves to the
        // main thread because the subscriber touches a view.
        progressSubscription = Rxbus.getInstance().register(4742)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        textView.setText(integer + "%");
                    }
                });
        txtContent.setText(content);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty path marks a full app update: the appdown link opens in a viewer and
                // the dialog closes. A non-empty path starts the foreground download and swaps the
                // tip text for the progress area.
                if (TextUtils.isEmpty(filePath)) {
                    Intent download = new Intent(Intent.ACTION_VIEW);
                    download.setData(Uri.parse(context.getString(R.string.appdown)));
                    context.startActivity(download);
                    dialog.setCancelable(true);
                    dialog.cancel();
                } else {
                    tip_layout.setVisibility(View.GONE);
                    progress_layout.setVisibility(View.VISIBLE);
                    download(filePath, true);
                }
            }
        });
        // The dialog appears only when it is not already showing and no foreground download is
        // running. In addition, either no hot version is known or its Version must differ from the
        // saved hot_version_code. Both inner branches show it.
        if (dialog == null ||
                (!dialog.isShowing() && !downloading &&
                        (hotVersion == null || !SpUtil.getString("hot_version_code").equals(hotVersion.Version)))) {
            if (!isMust && TextUtils.isEmpty(SpUtil.getString("hot_version_temp_code"))) {
                dialog.show();
            } else {
                dialog.show();
            }
        }
    }


    public void get(String url, RequestParams params, RequestCallBack<?> callBack) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configSoTimeout(10000);
        httpUtils.configCurrentHttpCacheExpiry(0L);
        httpUtils.configDefaultHttpCacheExpiry(0L);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, params, callBack);
    }

    /**
     * Creates ZIP_SAVE and saves the package there under a name from CommonUtil.getRandomFileName.
     * Nothing starts until checkPermission reports both storage permissions granted. With isMust
     * true it sets downloading, reports progress to the text and the bar, and unpacks on
     * completion into FILE_SAVE plus the package's file name. Otherwise it only saves the version
     * in hot_version_temp_code.
     */
    private void download(String filePath, final boolean isMust) {
        final String downloadUrl = filePath;
        String zipFileName = FileUtil.getFileFullName(filePath);
        //下载最终目标地址
        final String zipFullName = GlobalSettings.ZIP_SAVE + CommonUtil.getRandomFileName(zipFileName);

        //创建目录
        FileUtil.makeDir(GlobalSettings.ZIP_SAVE);
        CommonUtil.checkPermission(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                , new CheckPermissionCallback() {
                    @Override
                    public void granted() {
                        super.granted();
                        if (isMust) {
                            downloading = true;
                            DownloadUtil.download(downloadUrl, zipFullName, new DownloadListener() {
                                @Override
                                public void onFinishDownload(String filePath) {
                                    String unzipFileName = GlobalSettings.FILE_SAVE + FileUtil.getFileName(zipFullName);
                                    // The listener's own filePath argument is not used; the
                                    // existence check on zipFullName decides whether unpacking
                                    // runs.
                                    boolean isOK = FileUtil.isFileExist(zipFullName);
                                    if (isOK) {
                                        FileUtil.makeDir(unzipFileName);
                                        archiverFile(zipFullName, unzipFileName);
                                    }
                                }

                                @Override
                                public void onProgress(int progress) {
                                    System.out.println(progress);
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = progress + "%";
                                    handler.sendMessage(message);
                                    if (progressBar != null) {
                                        progressBar.setProgress(progress);
                                    }
                                }
                            });
                        } else {
                            DownloadUtil.download(downloadUrl, zipFullName, new DownloadListener() {
                                @Override
                                public void onFinishDownload(String filePath) {
                                    if (hotVersion != null && !TextUtils.isEmpty(hotVersion.Version)) {
                                        SpUtil.setString("hot_version_temp_code", hotVersion.Version);
                                    }
                                }

                                @Override
                                public void onProgress(int progress) {
                                    System.out.println(progress);
                                    if (progressBar != null) {
                                        progressBar.setProgress(progress);
                                    }
                                }
                            });
                        }
                    }
                }
        );

    }

    /**
     * Unpacks the package into location, then copies its top-level entries into the directory
     * returned by CommonUtil.getFilePath.
     */
    private void archiverFile(final String zipFileName, final String location) {
        ArchiverManager.getInstance().doUnArchiver(zipFileName, location, "", new ArchiverListener() {
            @Override
            public void onEndArchiver() {
                //文件存储目录
                String path = CommonUtil.getFilePath(context);
                //先创建目录
                FileUtil.createDirector(path);
                boolean dirIsExist = false;
                //判断压缩包中是否还有dist目录
                File[] files = new File(location).listFiles();
                // When no top-level entry passes the check against "dist", a dist/ subfolder is
                // appended to the copy target. Otherwise entries go straight into path.
                for (File f : files) {
                    if ("dist".endsWith(f.getName())) {
                        dirIsExist = true;
                    }
                }
                if (!dirIsExist) {
                    path += "dist/";
                }
                File[] subFiles = new File(location).listFiles();
                // Directories are merged with copyOrReplaceDir and plain files copied with
                // copyFile. After the first failed copy, isFinish stays false and the remaining
                // entries are skipped.
                boolean isFinish = true;
                for (File f : subFiles) {
                    if (f.isDirectory()) {
                        if (isFinish) {
                            isFinish = FileUtil.copyOrReplaceDir(location, f.getName(), path);
                        } else {
                            isFinish = false;
                        }
                    }
                    if (f.isFile()) {
                        if (isFinish) {
                            isFinish = FileUtil.copyFile(location + File.separator + f.getName(), path + f.getName());
                        } else {
                            isFinish = false;
                        }
                    }
                }
                // Only a full copy runs the cleanup: it clears downloading, closes the dialog,
                // deletes the package and its unpacked folder, and posts true under key 4633. It
                // also records the version in hot_version_code, so the same hot version is not
                // offered again.
                if (isFinish) {
                    downloading = false;
                    dialog.dismiss();
                    FileUtil.deleteFile(zipFileName);
                    FileUtil.deleteDir(location);
                    Rxbus.getInstance().post(4633, true);
                    if (hotVersion != null && !TextUtils.isEmpty(hotVersion.Version)) {
                        SpUtil.setString("hot_version_code", hotVersion.Version);
                    }
                }
            }
        });

    }

}
