/*
 * Receives the WeChat SDK's result after a payment and hands it as a payResult extra to
 * BrowserActivity or MainActivity, chosen by the stored wechat_pay value, then closes itself;
 * onCreate and onNewIntent both pass the delivering intent to the SDK, which calls back onResp.
 */
package com.torbelor.jhpark.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbelor.jhpark.activity.BrowserActivity;
import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.SpUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调：把结果（payResult 1成功/0失败）交回发起支付的页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; onNewIntent relies on it already being set.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, GlobalSettings.WECHAT_APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery instead of the one that first
        // created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of other types start nothing but still reach finish below.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // wechat_pay：0为首页(JavascriptParse)发起，1为浏览器页发起
            Class<?> cls = SpUtil.getInt("wechat_pay") == 1 ? BrowserActivity.class : MainActivity.class;
            Intent intent = new Intent(this, cls);
            // Any error code other than ERR_OK, a user cancel included, is reported as 0.
            intent.putExtra("payResult", resp.errCode == BaseResp.ErrCode.ERR_OK ? 1 : 0);
            startActivity(intent);
        }
        finish();
    }
}
