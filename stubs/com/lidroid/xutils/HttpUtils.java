/*
 * Stand-in for the xUtils HTTP library (com.lidroid.xutils), which no registry serves, handing on to
 * okhttp: the request runs off the main thread, and onSuccess (the body text in result) or onFailure
 * comes back on the main thread. Nothing is cached.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * send ignores method and params and always issues a GET on the URL as given, where xUtils would
 * apply both; each call builds a new OkHttpClient with soTimeout as its read timeout.
 */
public class HttpUtils {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int soTimeout = 15000;

    public HttpUtils configSoTimeout(int timeout) {
        this.soTimeout = timeout;
        return this;
    }

    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        return this;
    }

    public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(HttpRequest.HttpMethod method, String url, RequestParams params, final RequestCallBack callBack) {
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(soTimeout, TimeUnit.MILLISECONDS).build();
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(new HttpException(e), e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code >= 200 && code < 300) {
                            callBack.onSuccess(new ResponseInfo(body));
                        } else {
                            callBack.onFailure(new HttpException("HTTP " + code), body);
                        }
                    }
                });
            }
        });
    }
}
