/*
 * Receives WeChat's callback intents, hands them to the WeChat API to dispatch to onResp, and
 * finishes at once, from both onCreate and onNewIntent. A successful SendAuth response starts
 * MainActivity with the auth code in the extra "code". A cancelled or failed one posts event 4729
 * under action wechatLogin, with the same texts ThirdLoginUtil uses. Responses of other types are
 * ignored.
 */
package com.torbelor.jhpark.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbelor.jhpark.activity.MainActivity;
import com.torbelor.jhpark.model.ResolveCallbackModel;
import com.torbelor.jhpark.utils.GlobalSettings;
import com.torbelor.jhpark.utils.Rxbus;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调入口：登录授权成功时把code交给MainActivity（onNewIntent回传页面），取消或失败时经4729回复页面，然后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, GlobalSettings.WECHAT_APP_ID);
        api.handleIntent(getIntent(), this);
        // Finishing right after handling means the activity only relays the result and shows
        // nothing.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback intent.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
            startActivity(intent);
        } else if (resp instanceof SendAuth.Resp) {
            // Any error code other than user cancel is reported as a failure.
            String message = resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "授权取消" : "授权失败";
            Rxbus.getInstance().post(4729, new ResolveCallbackModel("wechatLogin", message));
        }
    }
}
