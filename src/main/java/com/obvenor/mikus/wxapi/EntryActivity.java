package com.obvenor.mikus.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvenor.uniplugin_wxpay.WXPayModule;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class EntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "EntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXPayModule.getWXAPI();

        if (api == null) {
            startMainActivity();
        } else {
            api.handleIntent(getIntent(), this);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        IWXAPI api = WXPayModule.getWXAPI();

        if (api == null) {
            startMainActivity();
        } else {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "onResp: " + resp.errCode);
        JSCallback callback = WXPayModule.getJsCallback();

        if (callback == null) {
            startMainActivity();
            return;
        }

        switch (resp.errCode) {
            case 0:
                if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
                    WXPayModule.sendResponse(0, "ok", callback);
                } else {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    WXPayModule.sendAuthResponse(authResp.code, authResp.state, authResp.country, authResp.lang, callback);
                }
                break;
            case -1:
                WXPayModule.sendResponse(-1, "普通错误", callback);
                break;
            case -2:
                WXPayModule.sendResponse(-2, "用户点击取消并返回", callback);
                break;
            case -3:
                WXPayModule.sendResponse(-3, "发送失败", callback);
                break;
            case -4:
                WXPayModule.sendResponse(-4, "授权失败", callback);
                break;
            case -5:
                WXPayModule.sendResponse(-5, "微信不支持", callback);
                break;
            default:
                WXPayModule.sendResponse(-1, "未知错误", callback);
                break;

        }
        finish();
    }

    protected void startMainActivity() {
        Intent launchIntent = new Intent();
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startActivity(launchIntent);
        finish();
    }
}
