/*
 * Confirms and then sends a QR-code based web login for the signed-in user. auth shows a
 * confirmation dialog, and only its position 0 choice calls login. login posts the scanned code
 * together with the saved token through RetrofitManager's webLogin call. Only failure is reported,
 * as a toast.
 */
package com.torbelor.jhpark.http.request;

import android.content.Context;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.torbelor.jhpark.http.manager.RetrofitManager;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WebLoginRequest {
    private Context context;

    public WebLoginRequest(Context context) {
        this.context = context;
    }

    /**
     * The response body is never read, so success gives no feedback. Any error prints its stack
     * trace and shows the "授权登录失败" toast. Of the two observeOn calls the later one applies, so the
     * subscriber runs on the main thread, where the toast is shown.
     */
    private void login(String code) {
        Map<String, Object> param = new HashMap<>();
        param.put("QRCodeValue", code);
        param.put("Token", SpUtil.getString("token"));
        RetrofitManager.builder()
                .build()
                .webLogin(param)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        ToastUtil.showToast(context, "授权登录失败");
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {

                    }
                });
    }

    /**
     * code is captured by the click listener and used only if position 0 is chosen. Any other
     * position sends no request.
     */
    public void auth(final String code) {
        AlertView.Builder builder = new AlertView.Builder();
        builder.setContext(context);
        builder.setTitle("授权提示");
        builder.setMessage("是否授权登录？");
        builder.setCancelText("取消");
        builder.setDestructive("授权");
        builder.setOthers(null);
        builder.setStyle(AlertView.Style.Alert);
        builder.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position == 0) {
                    login(code);
                }
            }
        });
        AlertView alert = builder.build();
        if (alert != null) {
            if (!alert.isShowing()) {
                alert.show();
            }
        }
    }
}
