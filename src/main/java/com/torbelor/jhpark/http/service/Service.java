package com.torbelor.jhpark.http.service;

import com.torbelor.jhpark.http.entity.Version;
import com.torbelor.jhpark.model.PayOrderModel;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 接口定义类
 */
public interface Service {

    /**
     * 检查更新
     */
    @POST("Scrum/Product/CheckUpdate")
    Observable<Version> checkUpdate(@Body Map<String, Object> jsonStr);

    /**
     * 下载文件
     */
    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);

    /**
     * 登录
     */
    @GET("Member/Index/SendToken")
    Observable<ResponseBody> webLogin(@QueryMap Map<String, Object> map);

    /**
     * 创建支付订单
     */
    @POST("Resource/OrderExt/OrderPay")
    Observable<String> orderPay(@Body PayOrderModel model);

}
