/*
 * Builds the Retrofit Service used for HTTP calls. A single OkHttpClient, created when the class
 * loads, adds the stored token to every request. Each build() makes a new Retrofit on the fixed
 * base URL, with the scalar converter first, then Gson, and an RxJava call adapter.
 */
package com.torbelor.jhpark.http.manager;

import android.text.TextUtils;

import com.torbelor.jhpark.http.server.Server;
import com.torbelor.jhpark.http.service.Service;
import com.torbelor.jhpark.utils.SpUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit 接口构建：RetrofitManager.builder().build() 得到 Service
 */
public class RetrofitManager {

    // 每个请求带上本地保存的token
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String token = SpUtil.getString("token");
                    // An empty or missing token sends the request unchanged. header() replaces any
                    // token header already present rather than adding a second one.
                    if (!TextUtils.isEmpty(token)) {
                        request = request.newBuilder().header("token", token).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Makes a new Retrofit and Service on every call; all of them share the one client and its
         * connection pool.
         */
        public Service build() {
            // 先用Scalars转换（String原样返回），再用Gson
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(Server.BASE_URL)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            return retrofit.create(Service.class);
        }
    }
}
