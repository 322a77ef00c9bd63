/*
 * Checks the module's install, pay and login calls against WeChatApp: what goes into the request
 * WeChat receives, and what JS gets once WeChat replies through an entry activity. It also checks
 * the payloads for empty params or a missing WeChat. Pay and login tests send, read the request
 * back from the started intent with fromBundle, and answer with WeChatApp.reply.
 */
package com.obvenor.uniplugin_wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.obvenor.miku.wxapi.WXPayEntryActivity;
import com.obvenor.mikus.wxapi.WXEntryActivity;
import com.obvenor.stubs.WeChatApp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXPayModuleTest extends Host {

    /**
     * Checked field by field against PayReq after the round trip.
     */
    private static final String ORDER = "{appid:'wx1234', partnerid:'1900000109', prepayid:'wx2710',"
            + " noncestr:'5K8264IL', timestamp:'1700000000', package:'Sign=WXPay', sign:'C380BEC2'}";
    private static final String LOGIN = "{appid:'wx1234', scope:'snsapi_userinfo', state:'s42'}";

    @Test
    public void isWxInstalledTellsWhetherWeChatIsThere() throws Exception {
        // Before install the first payload is the not-installed error; the same module reports
        // success once WeChat is installed.
        module.isWxInstalled(callback);
        WeChatApp.install(app);
        module.isWxInstalled(callback);
        assertEquals(List.of(json("{code:-1, msg:'未安装微信'}"), json("{code:0, msg:'success'}")), js);
    }

    @Test
    public void payHandsTheOrderToWeChatAndItsAnswerToJs() throws Exception {
        WeChatApp.install(app);
        module.sendPayReq(json(ORDER), callback);
        // Pay answers JS only when WeChat replies, not when the request goes out.
        assertTrue(js.isEmpty());

        Intent request = WeChatApp.nextRequest(app);
        PayReq sent = new PayReq();
        sent.fromBundle(request.getExtras());
        // The JS keys map to PayReq fields by position; package lands in packageValue.
        assertEquals(List.of("wx1234", "1900000109", "wx2710", "5K8264IL", "1700000000", "Sign=WXPay", "C380BEC2"),
                List.of(sent.appId, sent.partnerId, sent.prepayId, sent.nonceStr, sent.timeStamp, sent.packageValue, sent.sign));

        // A pay reply goes to a WXPayEntryActivity, which passes the result to JS and finishes.
        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                WeChatApp.reply(app, request, new PayResp())).create().get();
        assertEquals(List.of(OK), js);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginHandsScopeAndStateToWeChatAndTheAuthCodeToJs() throws Exception {
        WeChatApp.install(app);
        module.sendAuthReq(json(LOGIN), callback);

        Intent request = WeChatApp.nextRequest(app);
        SendAuth.Req sent = new SendAuth.Req();
        sent.fromBundle(request.getExtras());
        assertEquals(List.of("snsapi_userinfo", "s42"), List.of(sent.scope, sent.state));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "081Kq4";
        resp.state = "s42";
        resp.country = "CN";
        resp.lang = "zh_CN";
        // This entry class is from the second app package, so the login result reaches JS through
        // either package's WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.reply(app, request, resp)).create();
        // A successful login hands JS the response fields themselves, with no msg key.
        assertEquals(List.of(json("{code:'081Kq4', state:'s42', country:'CN', lang:'zh_CN'}")), js);
    }

    @Test
    public void payAndLoginFailAtOnceOnEmptyParamsOrWithoutWeChat() {
        module.sendPayReq(new JSONObject(), callback);
        module.sendAuthReq(new JSONObject(), callback);
        module.sendPayReq(json(ORDER), callback);
        module.sendAuthReq(json(LOGIN), callback);
        assertEquals(List.of(COMMON_ERROR, COMMON_ERROR, SEND_FAILED, SEND_FAILED), js);
    }
}
