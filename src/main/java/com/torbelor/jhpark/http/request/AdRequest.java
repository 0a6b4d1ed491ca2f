/*
 * Fetches the app's banner list over HTTP and reports the result on the Rxbus under key 4740.
 * getAd builds the request URL from the base_url string resource and passes it to get, whose
 * callback parses the JSON body into AdvertiseModel objects. Listeners receive the first ad, or
 * null when the body is empty, holds no ads or the request fails.
 */
package com.torbelor.jhpark.http.request;

import android.content.Context;
import android.text.TextUtils;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.model.AdvertiseModel;
import com.torbelor.jhpark.utils.GsonUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;

public class AdRequest {
    private Context context;

    public AdRequest(Context context) {
        this.context = context;
    }


    /**
     * Each finished request posts once, on success or failure, but a cancelled one posts nothing.
     * Listeners on 4740 must therefore treat null as "no ad".
     */
    public void getAd() {
        RequestParams params = new RequestParams();
        String getUrl = context.getString(R.string.base_url) + "MobileApp/AppBanner/GetPics?IsValid=true&Flag=4";
        get(getUrl, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (responseInfo != null && !TextUtils.isEmpty(responseInfo.result.toString())) {
                    List<AdvertiseModel> adList = GsonUtil.fromJson(responseInfo.result.toString(), new TypeToken<List<AdvertiseModel>>() {
                    });
                    if (adList != null && adList.size() > 0) {
                        // Only the first element is used; any further ads in the response are
                        // ignored.
                        AdvertiseModel ad = adList.get(0);
                        Rxbus.getInstance().post(4740, ad);
                        return;
                    }
                }
                Rxbus.getInstance().post(4740, null);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                e.printStackTrace();
                Rxbus.getInstance().post(4740, null);
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
            }
        });
    }


    /**
     * Builds a fresh HttpUtils per call with a 10 second socket timeout and both cache expiries at
     * zero, so each GET goes to the network instead of a cached reply. The callback fires
     * asynchronously.
     */
    public void get(String url, RequestParams params, RequestCallBack<?> callBack) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configSoTimeout(10000);
        httpUtils.configCurrentHttpCacheExpiry(0L);
        httpUtils.configDefaultHttpCacheExpiry(0L);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, params, callBack);
    }

}
