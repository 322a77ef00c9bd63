/*
 * Relays results from the WeChat Open SDK back to the JavaScript side. On creation and on each new
 * intent, the intent goes to the IWXAPI held by WXPayModule, which calls onReq or onResp on this
 * activity. onResp maps the SDK error code to a reply on the module's stored JSCallback and then
 * closes. If there is no API or no callback, the app's own package is relaunched instead.
 */
package com.obvenor.miku.wxapi;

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
        // Replaces the stored intent so that later getIntent calls see this delivery rather than
        // the one the activity was created with.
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
        // Requests coming from WeChat are not handled; the screen just closes.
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
            case BaseResp.ErrCode.ERR_OK:
                // An ERR_OK result for any command other than login auth reports "ok". An auth
                // result is cast to SendAuth.Resp so that its code, state, country and lang reach
                // the script.
                if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
                    WXPayModule.sendResponse(BaseResp.ErrCode.ERR_OK, "ok", callback);
                } else {
                    SendAuth.Resp authResp = (SendAuth.Resp) resp;
                    WXPayModule.sendAuthResponse(authResp.code, authResp.state, authResp.country, authResp.lang, callback);
                }
                break;
            case BaseResp.ErrCode.ERR_COMM:
                WXPayModule.sendResponse(BaseResp.ErrCode.ERR_COMM, WXPayModule.ERROR_WECHAT_RESPONSE_COMMON, callback);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                WXPayModule.sendResponse(BaseResp.ErrCode.ERR_USER_CANCEL, WXPayModule.ERROR_WECHAT_RESPONSE_USER_CANCEL, callback);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                WXPayModule.sendResponse(BaseResp.ErrCode.ERR_SENT_FAILED, WXPayModule.ERROR_WECHAT_RESPONSE_SENT_FAILED, callback);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                WXPayModule.sendResponse(BaseResp.ErrCode.ERR_AUTH_DENIED, WXPayModule.ERROR_WECHAT_RESPONSE_AUTH_DENIED, callback);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                WXPayModule.sendResponse(BaseResp.ErrCode.ERR_UNSUPPORT, WXPayModule.ERROR_WECHAT_RESPONSE_UNSUPPORT, callback);
                break;
            // Any code not listed above is reported as -1 with the unknown-error message, so the
            // callback still gets a reply.
            default:
                WXPayModule.sendResponse(-1, WXPayModule.ERROR_WECHAT_RESPONSE_UNKNOWN, callback);
                break;

        }
        finish();
    }

    protected void startMainActivity() {
        Intent launchIntent = new Intent();
        // Starting from the application context, which is not an activity, needs NEW_TASK. The
        // intent is limited to this app's own package, and the current screen finishes after the
        // launch.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startActivity(launchIntent);
        finish();
    }
}
