/*
 * Hosts a bridged web view for subclasses and answers what its pages ask of the device: file and
 * photo picks, payment outcomes, scan results and login codes. onCreate runs init, which starts
 * push, watches connectivity and wires the photo popup to a listener, then initObservable, which
 * subscribes to bus keys 4660, 4661 and 4664. The chrome client hands file requests to
 * openFileChooserCallBack or showFileChooserCallBack, which store the page's callback in
 * uploadMessage or uploadCallbackAboveL. onActivityResult later answers that callback and nulls
 * the field. Results for the page go back on bus key 4727, and pay failures go on 4729. initView
 * needs webView, which findViewById sets first.
 */
package com.torbelor.jhpark.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.http.request.WebLoginRequest;
import com.torbelor.jhpark.javascript.JavascriptHandler;
import com.torbelor.jhpark.listener.OnPhotoItemClickListener;
import com.torbelor.jhpark.model.PayModel;
import com.torbelor.jhpark.model.PayResultModel;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.model.ResultModel;
import com.torbelor.jhpark.model.ScanModel;
import com.torbelor.jhpark.model.ThirdLoginModel;
import com.torbelor.jhpark.receiver.NetStateReceiver;
import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.ImageUtil;
import com.torbelor.jhpark.utils.Logger;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.view.PhotoPopupWindow;
import com.torbelor.jhpark.view.jsbridge.BridgeUtil;
import com.torbelor.jhpark.view.jsbridge.BridgeWebChromeClient;
import com.torbelor.jhpark.view.jsbridge.BridgeWebView;
import com.torbelor.jhpark.view.jsbridge.DefaultHandler;
import com.zhihu.matisse.Matisse;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseWebViewActivity extends BaseActivity implements BridgeWebChromeClient.OpenFileChooserCallBack {
    public static final Logger logger = Logger.getLogger();
    /**
     * Asset paths loaded into the web view by initView after the handler is registered. They are
     * public and not final, so a subclass can reassign them before initView runs.
     */
    public String toLoadJs = "js/javascriptBridge.js";
    public String toLoadConfigJs = "js/config.js";
    protected NetStateReceiver netStateReceiver;
    protected BridgeWebView webView;
    /**
     * Single-Uri callback stored by openFileChooserCallBack. It is answered once and then set to
     * null, either in onActivityResult or in clearUploadCallBack.
     */
    protected ValueCallback<Uri> uploadMessage;
    /**
     * Uri-array callback stored by showFileChooserCallBack, with the same answer-once lifecycle as
     * uploadMessage.
     */
    protected ValueCallback<Uri[]> uploadCallbackAboveL;
    /**
     * Last string received on bus key 4660; onNewIntent passes it into ThirdLoginModel.
     */
    protected String isLogin;

    // webview回调图片的选择
    protected PhotoPopupWindow photoPopupWindow;
    /**
     * Handles popup choices. It is built in init with mode, which is still 0 at that point, and
     * showFileChooserCallBack updates it later through setMode.
     */
    protected OnPhotoItemClickListener onPhotoItemClickListener;
    /**
     * Pay model kept from bus key 4664 so that onNewIntent can report the payResult extra against
     * it.
     */
    protected PayModel wechatPayModel;

    /**
     * Selection mode from the last FileChooserParams; it stays 0 until showFileChooserCallBack
     * sets it.
     */
    protected int mode;
    // Bus subscriptions of this screen, ended in onDestroy.
    protected CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Registers the bridge handlers in initView and is unsubscribed in onDestroy.
     */
    private JavascriptHandler javascriptHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        initObservable();
    }

    @Override
    public void findViewById() {
        // Each subclass layout must hold a BridgeWebView with id webview, because initView and
        // every page callback dereference this field.
        webView = findViewById(R.id.webview);
    }

    @Override
    public void initView() {
        // The activity is passed both as context and as the OpenFileChooserCallBack, so file
        // inputs on the page reach the two chooser methods at the end of the class.
        webView.setWebChromeClient(new BridgeWebChromeClient(this, this));
        webView.setDefaultHandler(new DefaultHandler());
        javascriptHandler = new JavascriptHandler(this, webView);
        javascriptHandler.registerHandler();
        // Loads the bridge script and then the config script from the asset paths held in the two
        // public fields.
        BridgeUtil.webViewLoadLocalJs(webView, toLoadJs);
        BridgeUtil.webViewLoadLocalJs(webView, toLoadConfigJs);
    }

    /**
     * Starts push with debug mode on, registers netStateReceiver for connectivity changes, and
     * builds the photo popup together with its listener.
     */
    private void init() {
        JPushInterface.init(this); //初始化推送服务
        JPushInterface.setDebugMode(true);
        // 监听网络
        netStateReceiver = new NetStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // onDestroy unregisters this receiver when it is non-null.
        registerReceiver(netStateReceiver, filter);

        photoPopupWindow = new PhotoPopupWindow(this);
        // The listener dismisses the popup once a choice is made, and through onClearCallBack it
        // can answer the page's pending callback with null.
        onPhotoItemClickListener = new OnPhotoItemClickListener(this, mode, new OnPhotoItemClickListener.OnPhotoDismissListener() {
            @Override
            public void onDismiss() {
                if (photoPopupWindow != null) {
                    photoPopupWindow.dismiss();
                }
            }

            @Override
            public void onClearCallBack() {
                clearUploadCallBack();
            }
        });
        photoPopupWindow.setOnItemClickListener(onPhotoItemClickListener);
    }

    /**
     * Subscribes to three bus keys. Each handler is observed on the main thread, so it can touch
     * webView and show toasts.
     */
    private void initObservable() {
        subscriptions.add(Rxbus.getInstance().register(4660)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // Stored only for the login post in onNewIntent.
                        BaseWebViewActivity.this.isLogin = s;
                    }
                }));

        subscriptions.add(Rxbus.getInstance().register(4661)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PayModel>() {
                    @Override
                    public void call(PayModel payModel) {
                        // Wraps payModel.result; only the result status decides the outcome.
                        PayResultModel payResultModel = new PayResultModel(payModel.result);

                        ResultModel result = payResultModel.getResult();
                        // Only status "9000" takes the success branch. Any other status, null
                        // included, posts payModel on 4729 and shows the failure toast.
                        if (TextUtils.equals(payResultModel.getResultStatus(), "9000")) {
                            ResultModel.PayReponse payReponse = result.alipay_trade_app_pay_response;

                            // Type "2" reloads the current page by replacing location with its own
                            // URL. Every other type hands the pay model back on 4727.
                            if ("2".equals(payModel.type)) {
                                webView.loadUrl("javascript:window.location.replace('" + webView.getUrl() + "')");
                            } else {
                                Rxbus.getInstance().post(4727, GsonUtil.toJson(payModel));
                            }
                            Toast.makeText(BaseWebViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Rxbus.getInstance().post(4729, GsonUtil.toJson(payModel));
                            Toast.makeText(BaseWebViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }));

        subscriptions.add(Rxbus.getInstance().register(4664)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PayModel>() {
                    @Override
                    public void call(PayModel payModel) {
                        // The model is only stored here; the outcome arrives later through
                        // onNewIntent.
                        wechatPayModel = payModel;
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK answers the stored callback with null and returns, so
        // the cases below only see successful results.
        if (resultCode != RESULT_OK) {
            clearUploadCallBack();
            return;
        }

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Reply from the ACTION_GET_CONTENT chooser. The picked Uri goes to whichever
                // callback is stored, with uploadMessage checked first, and that field is cleared
                // so the callback is answered only once.
                case 4624: {
                    try {
                        if (uploadMessage == null && uploadCallbackAboveL == null) {
                            return;
                        }

                        Uri uri = data.getData();
                        if (uploadMessage != null) {
                            uploadMessage.onReceiveValue(uri);
                            uploadMessage = null;

                        } else if (uploadCallbackAboveL != null) {
                            uploadCallbackAboveL.onReceiveValue(new Uri[]{uri});
                            uploadCallbackAboveL = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Reply read through Matisse. Each picked image is decoded, scaled to 60% and
                // saved again, and its file Uri goes into the same index of uris. For example, a
                // 1000x800 image is saved as 600x480.
                case 4625: {
                    Uri[] uris = null;
                    List<Uri> selectedUris = Matisse.obtainResult(data);
                    // uris has one slot per picked item, and a slot stays null when that image
                    // can't be decoded or saved.
                    uris = new Uri[selectedUris.size()];
                    if (selectedUris != null && selectedUris.size() > 0) {
                        for (int i = 0; i < selectedUris.size(); i++) {
                            Uri uri = selectedUris.get(i);
                            System.out.println("path:" + uri.toString());
                            String path = null;
                            try {
                                InputStream inputStream = getContentResolver().openInputStream(uri);
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                Matrix matrix = new Matrix();
                                if (bitmap != null) {
                                    matrix.postScale(0.6f, 0.6f);
                                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    if (scaledBitmap != null) {
                                        path = ImageUtil.saveImageToFold(scaledBitmap);
                                        System.out.println("path:" + path);

                                        if (uploadMessage == null && uploadCallbackAboveL == null) {
                                            return;
                                        }
                                        if (!TextUtils.isEmpty(path)) {
                                            File file = new File(path);
                                            if (file.exists()) {
                                                if (path != null) {
                                                    uris[i] = Uri.fromFile(file);
                                                }
                                            } else {
                                                Log.w("BIPark", "path empty or not exists.");
                                                // This break ends the whole loop rather than
                                                // skipping one item, so later picks keep null slots.
                                                break;
                                            }
                                        } else {
                                            Log.w("BIPark", "path empty or not exists.");
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The single-Uri callback gets the last slot, while the array callback gets
                    // every slot.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(uris[uris.length - 1]);
                        uploadMessage = null;
                    } else if (uploadCallbackAboveL != null) {
                        uploadCallbackAboveL.onReceiveValue(uris);
                        uploadCallbackAboveL = null;
                    }
                    break;
                }
                // Reply from a capture saved at GlobalSettings.IMAGE_SAVE_FILE_NAME. The photo is
                // turned by the degree that CommonUtil.getBitmapDegree reads from that file,
                // halved, saved again, and its file Uri answers the stored callback.
                case 4626: {
                    String path = null;
                    Bitmap bitmap = BitmapFactory.decodeFile(GlobalSettings.IMAGE_SAVE_FILE_NAME);
                    // A photo that can't be read answers the page with none.
                    if (bitmap == null) {
                        clearUploadCallBack();
                        break;
                    }
                    Matrix matrix = new Matrix();
                    int degree = CommonUtil.getBitmapDegree(GlobalSettings.IMAGE_SAVE_FILE_NAME);
                    // The rotation is applied before the halving. For example, a 4000x3000 shot at
                    // 90 degrees becomes about 1500x2000.
                    matrix.setRotate(degree);
                    matrix.postScale(0.5f, 0.5f);
                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    path = ImageUtil.saveImageToFold(scaledBitmap);

                    try {
                        if (uploadMessage == null && uploadCallbackAboveL == null) {
                            return;
                        }
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path);
                            if (file.exists()) {
                                Uri uri = Uri.fromFile(file);
                                if (uploadMessage != null) {
                                    uploadMessage.onReceiveValue(uri);
                                    uploadMessage = null;

                                } else if (uploadCallbackAboveL != null) {
                                    uploadCallbackAboveL.onReceiveValue(new Uri[]{uri});
                                    uploadCallbackAboveL = null;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 4737: { // 使用webscanner获取后台的内容，并解析返回
                    if (data != null) {
                        // The scanned text arrives as the String extra named data.
                        String result = data.getStringExtra("data");
                        if (result != null) {
                            if (result.indexOf("weblogincode") > -1) {
                                //  从web扫码登录返回的参数包含 weblogincode
                                String code = result.substring(result.indexOf("weblogincode=") + 13);
                                WebLoginRequest webLoginRequest = new WebLoginRequest(this);
                                // The code is handed to WebLoginRequest.auth, and nothing is
                                // posted on the bus for it.
                                webLoginRequest.auth(code);
                            } else {
                                //开始解析返回的地址。
                                String[] items = result.split("/");

                                // The last path segment is the default id. For example,
                                // "a/MeetingRoom/Subscribe/42" gives "42".
                                String id = items[items.length - 1];
                                ScanModel scanModel = new ScanModel(id);
                                // Meeting-room text posts the last-segment id. Text that matches
                                // neither marker posts nothing.
                                if (result.indexOf("MeetingRoom/Subscribe") > -1) {
                                    scanModel.setType("MeetingRoom");
                                    Rxbus.getInstance().post(4727, new ResolveCallbackModel("scan", GsonUtil.toJson(scanModel)));
                                } else if (result.indexOf("activityDetail") > -1) {
                                    // "%2f" and "%3f" are URL-encoded '/' and '?'. 17 is the
                                    // length of "activityDetail%2f", so actId is the text between
                                    // it and "%3factivityCode", or the end when that is missing.
                                    int end = result.indexOf("%3factivityCode");
                                    String actId = result.substring(result.indexOf("activityDetail%2f") + 17, end > -1 ? end : result.length());
                                    // For example, "activityDetail%2f7%3factivityCode=x" gives
                                    // actId "7", which replaces the last-segment id.
                                    scanModel.setId(actId);
                                    scanModel.setType("Activity");
                                    Rxbus.getInstance().post(4727, new ResolveCallbackModel("scan", GsonUtil.toJson(scanModel)));
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {

            clearUploadCallBack();
        }
    }

    /**
     * Answers the pending callback with null and drops it. The field is chosen by platform level:
     * uploadMessage below Lollipop, uploadCallbackAboveL from Lollipop on.
     */
    protected void clearUploadCallBack() {
        //清除回调指针。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

        } else {
            if (uploadCallbackAboveL != null) {
                uploadCallbackAboveL.onReceiveValue(null);
                uploadCallbackAboveL = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the "is_receive" preference is true, push is stopped; when it is false, push is
        // resumed.
        if (!SpUtil.getBoolean("is_receive")) {
            JPushInterface.resumePush(this);
        } else {
            JPushInterface.stopPush(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with JPushInterface.onPause in onPause.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs first so that the getIntent calls below read the new extras.
        setIntent(intent);
        // -1 means the intent carries no pay result. 1 is reported as success and 0 as failure;
        // other values are ignored.
        int payResult = getIntent().getIntExtra("payResult", -1);
        String code = getIntent().getStringExtra("code");
        // A non-empty code is posted on 4727 as a ThirdLoginModel built from 1, the stored isLogin
        // and the code.
        if (!TextUtils.isEmpty(code)) {
            ThirdLoginModel thirdLoginModel = new ThirdLoginModel(1, isLogin, code);
            Rxbus.getInstance().post(4727, GsonUtil.toJson(thirdLoginModel));
        }
        if (payResult != -1) {
            if (payResult == 1) {
                // Success is reported only when a pay model arrived earlier on key 4664. Type "2"
                // reloads the page, and any other type posts the model on 4727.
                if (wechatPayModel != null) {
                    if ("2".equals(wechatPayModel.type)) {
                        webView.loadUrl("javascript:window.location.reload()");
                    } else {
                        Rxbus.getInstance().post(4727, GsonUtil.toJson(wechatPayModel));
                    }
                }
            } else if (payResult == 0) {
                // Failure posts the stored pay model on 4729.
                Rxbus.getInstance().post(4729, GsonUtil.toJson(wechatPayModel));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from init and ends both sets of bus subscriptions
        // before the base teardown runs.
        if (netStateReceiver != null) {
            unregisterReceiver(netStateReceiver);
        }
        subscriptions.unsubscribe();
        if (javascriptHandler != null) {
            javascriptHandler.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 文件选择
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Stores the callback for onActivityResult. An accept type containing "image/" opens the
        // photo popup; anything else, an empty type included, opens a generic chooser with request
        // code 4624.
        uploadMessage = uploadMsg;
        if (!TextUtils.isEmpty(acceptType) && acceptType.toLowerCase().indexOf("image/") > -1) {
            photoPopupWindow.showAtLocation(webView, Gravity.CENTER, 0, 0);
        } else {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "Chooser"), 4624);
        }
    }

    @Override
    public void showFileChooserCallBack(ValueCallback<Uri[]> uploadCBAboveL, WebChromeClient.FileChooserParams fileChooserParams) {
        uploadCallbackAboveL = uploadCBAboveL;
        // The chooser mode is pushed into the listener before the popup can be shown.
        mode = fileChooserParams.getMode();
        onPhotoItemClickListener.setMode(mode);
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        boolean isPhoto = false;
        // isPhoto is true only when every accept type contains "image/", and an empty array leaves
        // it false. For example, {"image/png","image/jpeg"} shows the popup, while
        // {"image/png",".pdf"} opens the generic chooser.
        if (acceptTypes.length > 0) {
            isPhoto = true;
            for (String type : acceptTypes) {
                isPhoto = isPhoto && type.toLowerCase().indexOf("image/") > -1;
            }
        }
        if (isPhoto) {
            photoPopupWindow.showAtLocation(webView, Gravity.CENTER, 0, 0);
        } else {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "Chooser"), 4624);
        }
    }
}
