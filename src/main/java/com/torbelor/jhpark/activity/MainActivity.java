/*
 * Hosts the app's hybrid shell: a WebView page loaded either from a runtime directory or from the
 * bundled assets, with a splash image and an optional countdown ad layered over it. Startup runs
 * through initView, which registers the Rxbus subscribers, requests an ad, and then either shows a
 * consent dialog or goes straight to loadInit. loadInit checks for a new version, requests
 * permissions, prepares location and hooks up gesture login and keyboard events. Most later work
 * arrives as Rxbus events delivered on the main thread, and the Handler sequences splash hiding,
 * the ad countdown and the return of location results to the page. Back presses close popups or
 * the page's modal first, then walk the WebView history, and on top-level routes they need a
 * double press to exit.
 */
package com.torbelor.jhpark.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.tu.loadingdialog.LoadingDailog;
import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.torbelor.jhpark.R;
import com.torbelor.jhpark.annotation.ActivityInject;
import com.torbelor.jhpark.app.App;
import com.torbelor.jhpark.app.AppManager;
import com.torbelor.jhpark.base.BaseWebViewActivity;
import com.torbelor.jhpark.callback.ICheckDeviceIDCallback;
import com.torbelor.jhpark.http.request.AdRequest;
import com.torbelor.jhpark.http.request.VersionRequest;
import com.torbelor.jhpark.model.AdvertiseModel;
import com.torbelor.jhpark.model.LocationModel;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SoftKeyBoardListener;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.utils.ToastUtil;
import com.torbelor.jhpark.view.SharePopupWindow;
import com.torbelor.jhpark.view.jsbridge.CallBackFunction;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import me.leolin.shortcutbadger.ShortcutBadger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@ActivityInject(contentViewId = R.layout.activity_main)
public class MainActivity extends BaseWebViewActivity {

    /**
     * Handler message that drives the ad countdown; each delivery lowers seconds by one and
     * reschedules itself one second later until seconds reaches 0.
     */
    public static final int MESSAGE_SECOND = 0x1540;
    public static final int MESSAGE_IMAGE_VISIBLE = 0x1541;
    /**
     * Bundled copy of the page, used as a fallback when the storage permission is denied or the
     * 4739 event arrives; loadPage instead loads dist/index.html from the runtime directory.
     */
    private static final String homeUrl = "file:///android_asset/dist/index.html";
    private final String preUrl = "file://";
    /**
     * Last address reported by the location listener; it is kept between results, so a failed
     * result is sent with the previous address, which is null before any success.
     */
    private String address;
    /**
     * Time of the first back press in exit(); 0 means no exit press is pending.
     */
    private long preExit = 0;
    private ImageView imageView;
    private ImageView adImageView;
    private TextView secondTextView;
    private TextView jumpTextView;
    /**
     * Set from event 4643; while true, back asks the page to close its modal instead of navigating
     * or exiting.
     */
    private boolean isShowModal;

    private static final int REQUEST_HIDE_IMAGE_MESSAGE = 0x4141;
    /**
     * Set by event 4640; the ad subscriber reads it to decide whether a missing ad may hide the
     * splash immediately.
     */
    private boolean webViewLoaded = false;
    private LoadingDailog loadingDailog;
    private SharePopupWindow sharePopupWindow;
    private LocationModel locationModel;
    /**
     * Recorded by event 4632 and passed to the installer when onActivityResult sees request code
     * 4629.
     */
    private String apkFileName;

    private VersionRequest versionRequest;
    //声明AMapLocationClient类对象
    public AMapLocationClient aLocationClient = null;
    private GpsStatusReceiver gpsStatusReceiver;
    private static final int MESSAGE_LOCATION_TO_HTML = 0x5151;
    public AMapLocationListener locationListener = new MyAMapLocationListener();
    /**
     * Countdown start value; it is never reset, so the countdown runs once per activity instance.
     */
    private int seconds = 3;
    private AdvertiseModel advertiseModel;
    /**
     * Guards against showing the ad layout twice if REQUEST_HIDE_IMAGE_MESSAGE is delivered more
     * than once, for example after repeated 4640 events.
     */
    private boolean isLoadAds = false;

    @Override
    public void findViewById() {
        // The base class's version runs first; then the splash, ad and countdown views of this
        // layout are bound.
        super.findViewById();
        imageView = findViewById(R.id.main_imageview);
        adImageView = findViewById(R.id.main_iv);
        secondTextView = findViewById(R.id.main_second_textview);
        jumpTextView = findViewById(R.id.main_jump_textview);
        jumpTextView.setClickable(true);
        jumpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip hides the whole ad layout; any countdown messages already queued keep
                // running and set it GONE again when they reach zero.
                findViewById(R.id.main_layout).setVisibility(View.GONE);
            }
        });
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before an ad model arrives through event 4740 do nothing; otherwise
                // LinkAddress opens in whatever app handles ACTION_VIEW for that URI and the ad is
                // hidden.
                if (advertiseModel != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(advertiseModel.LinkAddress));
                    startActivity(intent);
                    findViewById(R.id.main_layout).setVisibility(View.GONE);
                }
            }
        });
        // One loading dialog is built here and reused: event 4736 shows it, and loadPage and
        // events 4633 and 4739 dismiss it.
        LoadingDailog.Builder loadBuilder = new LoadingDailog.Builder(this)
                .setMessage("更新中...");
        loadingDailog = loadBuilder.create();
    }

    /**
     * Created during activity construction, so it uses the main thread's looper; every case below
     * runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_HIDE_IMAGE_MESSAGE:
                    // Sent 1500 ms after the page-loaded event. The ad layout is shown only when
                    // an ad model exists, it was not shown yet and the "show_ads" preference is
                    // true; the splash image is hidden in every case.
                    if (advertiseModel != null && !isLoadAds && SpUtil.getBoolean("show_ads")) {
                        isLoadAds = true;
                        findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
                        handler.sendEmptyMessageDelayed(MESSAGE_SECOND, 1000);
                    }
                    imageView.setVisibility(View.GONE);
                    break;
                case MESSAGE_SECOND:
                    // With seconds starting at 3, the messages at about 1, 2 and 3 seconds show
                    // "2s", "1s" and "0s", and the fourth, at about 4 seconds, hides the layout.
                    if (seconds == 0) {
                        findViewById(R.id.main_layout).setVisibility(View.GONE);
                    } else {
                        seconds--;
                        secondTextView.setText(seconds + "s");
                        handler.sendEmptyMessageDelayed(MESSAGE_SECOND, 1000);
                    }
                    break;
                case MESSAGE_LOCATION_TO_HTML:
                    // Sends the latest LocationModel as JSON under key 4727, wrapped as a
                    // "getLocation" callback; going through the handler puts this on the main
                    // thread whatever thread the listener ran on.
                    Rxbus.getInstance().post(4727, new ResolveCallbackModel("getLocation", GsonUtil.toJson(locationModel)));
                    break;
            }
        }
    };

    @Override
    public void initView() {
        // Subscribers are registered before super.initView() and before the ad request, so events
        // those calls post are not missed.
        initObservable();
        // The base setup runs only after every subscriber exists.
        super.initView();
        // The 4740 subscriber registered above is what stores the ad model and loads its image.
        new AdRequest(this).getAd();
        // "show_tip" becomes true only when the consent dialog is confirmed. Until then loadInit
        // is deferred, and versionRequest is created here so the 4630 subscriber has an object to
        // call.
        if (!SpUtil.getBoolean("show_tip")) {
            versionRequest = new VersionRequest(this);
            loadTip();
        } else {
            loadInit();
        }
    }

    /**
     * 加载H5页面
     */
    private void loadPage() {
        final String runtimeDir = CommonUtil.getFilePath(this);
        loadingDailog.dismiss();
        // Posting queues the load on the WebView's message queue instead of loading inside the
        // current callback.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(preUrl + runtimeDir + "dist/index.html");
            }
        });
    }

    private void loadTip() {
        final Dialog dialog = new Dialog(this);
        // Outside taps do not dismiss the dialog, so the user has to choose one of its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        View root = LayoutInflater.from(this).inflate(R.layout.activity_tip, null);
        TextView tipContent = root.findViewById(R.id.tip_content);
        SpannableString spannableString = new SpannableString("请你务必审慎阅读、充分理解“隐私政策和用户协议”各项条款。你可以在“设置”中查看、变更、删除你的个人信息并管理你的授权。\n" +
                "你可阅读隐私政策和用户协议了解详细信息。如果你同意，请点击“同意”开始接受我们的服务");
        // Opens BrowserActivity on the bundled agreement route, with the page's header turned off
        // through its query.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 点击事件具体实现
                Intent i = new Intent(MainActivity.this, BrowserActivity.class);
                i.putExtra("url", "file:///android_asset/dist/index.html#/agreement?showheader=false");
                startActivity(i);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.progress_color_2));
                ds.setUnderlineText(true);      // 是否设置下划线
            }
        };
        // Offsets 13 to 24 cover the opening quote mark and the nine-character quoted title but
        // not the closing quote; editing the text above means recounting these indices.
        spannableString.setSpan(clickableSpan, 13, 24, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tipContent.setText(spannableString);
        // 开始响应点击事件
        tipContent.setMovementMethod(LinkMovementMethod.getInstance());
        root.findViewById(R.id.tip_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining consent closes the whole app through AppManager.
                AppManager.getInstance().AppExit(MainActivity.this);
            }
        });
        root.findViewById(R.id.tip_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before loadInit runs, so later launches and onResume take the
                // consented path.
                SpUtil.setBoolean("show_tip", true);
                loadInit();
                dialog.cancel();
            }
        });
        dialog.setContentView(root);
        dialog.show();
    }

    private void loadInit() {
        // Each call builds a fresh VersionRequest, which replaces the one created in initView.
        versionRequest = new VersionRequest(this);
        versionRequest.getNewVersion();
        // The first request asks for storage read/write and phone state and ignores the outcome.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(String permission) {
                    }
                }
        );
        String permission = Manifest.permission_group.STORAGE;
        // The second request decides startup: granted calls App.firstLauncher, and denied shows a
        // toast and falls back to the bundled homeUrl.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{permission},
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        App.getInstance().firstLauncher();
                    }

                    @Override
                    public void onDenied(String permission) {
                        ToastUtil.showToast(MainActivity.this, "请开启存储读写权限");
                        webView.loadUrl(homeUrl);
                    }
                });
        // Only prepares the location client and GPS receiver; no location is requested until event
        // 4642 or a provider change with GPS on.
        initALocation();
        // With gesture login enabled and a saved token, the page is told through "isGesture" and
        // GestureLoginActivity opens on top of this one.
        if (SpUtil.getBoolean("is_gusture") && !TextUtils.isEmpty(SpUtil.getString("token"))) {
            webView.callHandler("isGesture", "1", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
            startActivity(GestureLoginActivity.class);
        }
        // Only keyboard hiding matters here: it tells the page to close its tips.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
            }

            @Override
            public void keyBoardHide(int height) {
                webView.callHandler("closeTips", "", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                    }
                });
            }
        });
    }

    /**
     * 初始化定位
     */
    private void initALocation() {
        // The client is configured and the GPS receiver registered here. Locating starts on code
        // 4642 or on a GPS provider change, and only when GPS is on.
        aLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        aLocationClient.setLocationListener(locationListener);
        // No cache and one result per start, so each startLocation yields exactly one fresh
        // callback; an address is requested because the listener treats an empty address as a
        // failure.
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationCacheEnable(false);
        locationOption.setOnceLocation(true);//获取一次定位结果
        locationOption.setNeedAddress(true);//是否返回逆地理信息
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        aLocationClient.setLocationOption(locationOption);
        gpsStatusReceiver = new GpsStatusReceiver();
        // Unregistered in onDestroy, under the same null check as the client created just above.
        registerReceiver(gpsStatusReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void initObservable() {
        // Each subscriber receives on an io thread and is moved to the main thread, and each
        // subscription is kept in the base class's subscriptions collection.
        subscriptions.add(Rxbus.getInstance().register(4741)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SharePopupWindow>() {
                    @Override
                    public void call(SharePopupWindow popupWindow) {
                        // Kept only so onBackPressed can dismiss this popup.
                        sharePopupWindow = popupWindow;
                    }
                }));
        // webview刷新
        subscriptions.add(Rxbus.getInstance().register(4628)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (webView != null) {
                            // Reloads the current URL and then tells the page to refresh; onResume
                            // posts this key on every resume after consent.
                            webView.loadUrl(webView.getUrl());
                            webView.callHandler("refresh", "", new CallBackFunction() {
                                @Override
                                public void onCallBack(String data) {
                                }
                            });
                        }
                    }
                }));
        // 加载广告图片
        subscriptions.add(Rxbus.getInstance().register(4740)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AdvertiseModel>() {
                    @Override
                    public void call(final AdvertiseModel model) {
                        // A null model means no ad: the splash is hidden now only if the page
                        // already loaded, otherwise the delayed hide message does it. The image
                        // loads asynchronously into adImageView while its layout stays hidden
                        // until the handler shows it.
                        if (model != null) {
                            advertiseModel = model;
                            Glide.with(MainActivity.this).load(model.FilePath).into(new SimpleTarget<GlideDrawable>() {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                    adImageView.setImageDrawable(resource);
                                }
                            });
                        } else {
                            if (webViewLoaded) {
                                imageView.setVisibility(View.GONE);
                            }
                        }
                    }
                }));
        // 版本更新
        subscriptions.add(Rxbus.getInstance().register(4630)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // versionRequest is assigned in initView or in loadInit before this can do
                        // anything useful.
                        versionRequest.getNewVersion();
                    }
                }));
        // 加载指定地址
        subscriptions.add(Rxbus.getInstance().register(4631)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(final String s) {
                        // The load is queued on the WebView rather than run inside the subscriber.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(s);
                            }
                        });
                    }
                }));
        // 记录APK文件名
        subscriptions.add(Rxbus.getInstance().register(4632)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        apkFileName = s;
                    }
                }));
        // 弹窗显示状态
        subscriptions.add(Rxbus.getInstance().register(4643)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String isShow) {
                        // Any value other than "true", including null, clears the flag.
                        if ("true".equals(isShow)) {
                            isShowModal = true;
                        } else {
                            isShowModal = false;
                        }
                    }
                }));
        // 加载H5页面
        subscriptions.add(Rxbus.getInstance().register(4633)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        loadingDailog.dismiss();
                        loadPage();
                    }
                }));
        // 本地加载
        subscriptions.add(Rxbus.getInstance().register(4739)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        loadingDailog.dismiss();
                        // Falls back to the page bundled in the assets.
                        webView.loadUrl(homeUrl);
                    }
                }));
        // 显示加载框
        subscriptions.add(Rxbus.getInstance().register(4736)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        loadingDailog.show();
                    }
                }));
        // 加载结束
        subscriptions.add(Rxbus.getInstance().register(4640)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        webViewLoaded = true;
                        // The splash stays for 1500 ms after the page reports it has loaded.
                        handler.sendEmptyMessageDelayed(REQUEST_HIDE_IMAGE_MESSAGE, 1500);
                    }
                }));
        // 手势登录
        subscriptions.add(Rxbus.getInstance().register(4641)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        webView.callHandler("isGusture", s, new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {
                            }
                        });
                    }
                }));
        //角标通知
        subscriptions.add(Rxbus.getInstance().register(4659)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // A null or empty string counts as 0, while a non-numeric string makes
                        // parseInt throw. Zero removes the launcher badge, any other number is
                        // applied, and the value is saved under "num".
                        int num = 0;
                        if (!TextUtils.isEmpty(s)) {
                            num = Integer.parseInt(s);
                        }
                        if (num == 0) {
                            ShortcutBadger.removeCount(MainActivity.this);
                        } else {
                            ShortcutBadger.applyCount(MainActivity.this, num);
                        }
                        SpUtil.setInt("num", num);
                    }
                }));
        // 是否开启定位服务
        subscriptions.add(Rxbus.getInstance().register(4642)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // Requires GPS to be on and then the coarse location permission before
                        // starting one location request; with GPS off only a toast is shown.
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (isOpenGps) {
                            String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(MainActivity.this, permissions,
                                    new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            // The client exists only after loadInit, so this event
                                            // does nothing before consent.
                                            if (null != aLocationClient) {
                                                // 开启定位
                                                aLocationClient.startLocation();
                                            }
                                        }

                                        @Override
                                        public void onDenied(String permission) {
                                            ToastUtil.showToast(MainActivity.this, "请开启应用定位权限");
                                        }
                                    });
                        } else {
                            ToastUtil.showToast(MainActivity.this, "请开启GPS定位服务");
                        }
                    }
                }));
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The page is asked to reset its window on every pause, and again on each focus change
        // below.
        webView.callHandler("resetWindow", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before consent, resume does nothing beyond the base class: no permission request,
        // network check or refresh.
        if (!SpUtil.getBoolean("show_tip")) {
            return;
        }
        String permission = Manifest.permission_group.STORAGE;
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                new String[]{permission, Manifest.permission.READ_PHONE_STATE}, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                    }

                    @Override
                    public void onDenied(String permission) {
                        ToastUtil.showToast(MainActivity.this, "请开启存储读写权限");
                    }
                });
        // Only warns with a toast; loading is not stopped when the network is down.
        if (!CommonUtil.isNetSystemUsable(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "网络链接不通，请切换网络", Toast.LENGTH_SHORT).show();
        }
        // Triggers the 4628 subscriber, which reloads the current URL on every resume.
        Rxbus.getInstance().post(4628, "");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        webView.callHandler("resetWindow", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location client, the GPS receiver and the WebView are released here. The checks
        // allow for loadInit() or the view setup never having run.
        if (null != aLocationClient) {
            // 关闭定位
            aLocationClient.onDestroy();
            // The receiver is registered only in initALocation alongside the client, so the
            // client's null check also covers it.
            unregisterReceiver(gpsStatusReceiver);
        }
        if (webView != null) {
            // Skipped when the view was never bound.
            webView.destroy();
        }
    }

    /**
     * Listens for location provider changes while registered; whenever GPS is on it starts one
     * single-result location request, which the listener sends on to the page.
     */
    public class GpsStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Other actions are ignored even though the filter registers only this one.
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                //  相应的操作
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean isOpenGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//判断Gps服务是否打开

                if (isOpenGps) {
                    if (null != aLocationClient) {
                        // 开启定位
                        aLocationClient.startLocation();
                    }
                }
            }
        }
    }

    /**
     * 定位
     */
    public class MyAMapLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(final AMapLocation aMapLocation) {
            if (null != aMapLocation) {
                try {
                    address = aMapLocation.getAddress();
                    if (!TextUtils.isEmpty(address)) {
                        // The device id is fetched before sending. Granted adds the id, denied
                        // sends an empty id, and the shared address field is checked again because
                        // it is read later, inside the callback.
                        CommonUtil.checkDeviceId(MainActivity.this, new ICheckDeviceIDCallback() {
                            @Override
                            public void granted(String deviceId) {
                                if (!TextUtils.isEmpty(address)) {
                                    locationModel = new LocationModel(address,
                                            aMapLocation.getLongitude(), aMapLocation.getLatitude(), deviceId
                                    );
                                    handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
                                }
                            }

                            @Override
                            public void deny() {
                                if (!TextUtils.isEmpty(address)) {
                                    locationModel = new LocationModel(address,
                                            aMapLocation.getLongitude(), aMapLocation.getLatitude(), ""
                                    );
                                    handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
                                }
                            }
                        });
                    } else {
                        // A fix without an address is answered like a failed one.
                        locationModel = new LocationModel(address, 0, 0, "");
                        handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
                    }
                } catch (Exception e) {
                    // Any exception in the steps above still answers the page, with zero
                    // coordinates.
                    locationModel = new LocationModel(address,
                            0, 0, ""
                    );
                    handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
                    e.printStackTrace();
                }
            } else {
                locationModel = new LocationModel(address,
                        0, 0, ""
                );
                handler.sendEmptyMessage(MESSAGE_LOCATION_TO_HTML);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the activity with request code 4629 returns RESULT_OK; from Android O on,
        // it installs the recorded APK only if this app may request package installs, and below O
        // nothing happens.
        if (resultCode == RESULT_OK && requestCode == 4629) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
                if (hasInstallPermission) {
                    CommonUtil.installApk(this, apkFileName);
                } else {
                    Toast.makeText(this, "未开启未知应用来源权限无法安装", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: the base class's photo popup, the share popup, the
        // page's modal, then navigation.
        if (photoPopupWindow != null && photoPopupWindow.isShowing()) {
            photoPopupWindow.dismiss();
        } else if (sharePopupWindow != null && sharePopupWindow.isShowing()) {
            sharePopupWindow.dismiss();
        } else if (isShowModal) {
            webView.callHandler("closeModal", "", new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                }
            });
        } else {
            // On these six top-level hash routes back never walks history but goes to exit();
            // elsewhere it goes back in history when possible.
            if (webView.getUrl().endsWith("#/info") || webView.getUrl().endsWith("#/work") || webView.getUrl().endsWith("#/apply") || webView.getUrl().endsWith("#/contact") || webView.getUrl().endsWith("#/my") || webView.getUrl().endsWith("#/login")) {
                exit();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                exit();
            }
        }
    }

    private void exit() {
        // Example: a first press at 0 ms records the time and shows a toast, and a second press at
        // 2000 ms exits. A second press at 4000 ms only resets preExit to 0, so the third press
        // shows the toast again.
        if (preExit == 0) {
            preExit = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() - preExit < 3000) {
            AppManager.getInstance().AppExit(this);
            finish();
        } else {
            preExit = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission library's result actions registered above are resolved from here; without
        // forwarding, none of their granted or denied callbacks would run.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
