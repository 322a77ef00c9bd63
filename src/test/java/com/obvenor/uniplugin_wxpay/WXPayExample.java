package com.obvenor.uniplugin_wxpay;

import android.app.Activity;
import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.obvenor.miku.wxapi.WXEntryActivity;
import com.obvenor.miku.wxapi.WXPayEntryActivity;
import com.obvenor.stubs.WeChatApp;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the uni-app host on Robolectric with the WeChat stand-in installed. It makes
 * the module as the host does, calls each JS method with sample arguments, lets WeChat answer
 * through the app's entry activity and prints every payload that reaches JS. Not part of the
 * test run; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class WXPayExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // WeChat must be installed first, or isWxInstalled reports it missing and every send fails
        // at once.
        WeChatApp.install(app);
        WXPayModule module = new WXPayModule();
        // The page instance is set by hand, as the host sets it before any JS call.
        module.mWXSDKInstance = new WXSDKInstance(app);

        module.isWxInstalled(print("isWxInstalled"));

        module.sendPayReq(JSON.parseObject("{appid:'wx0123456789abcdef', partnerid:'1900000109',"
                + " prepayid:'wx27200939552265', noncestr:'5K8264ILTKCH16CQ', timestamp:'1700000000',"
                + " package:'Sign=WXPay', sign:'C380BEC2BFD727A4B6845133519F3AD6'}"), print("sendPayReq"));
        // A pay reply goes to WXPayEntryActivity, while the auth and share replies below go to
        // WXEntryActivity.
        answer(WXPayEntryActivity.class, new PayResp());

        module.sendAuthReq(JSON.parseObject("{appid:'wx0123456789abcdef', scope:'snsapi_userinfo',"
                + " state:'example'}"), print("sendAuthReq"));
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "081Kq4Ga1";
        auth.state = "example";
        auth.country = "CN";
        auth.lang = "zh_CN";
        // These four fields reach JS under the same names in place of a code and message.
        answer(WXEntryActivity.class, auth);

        module.sendShareReq(JSON.parseObject("{appid:'wx0123456789abcdef', scene:0, message:{title:'Hello',"
                + " description:'Shared from the example', media:{webpageUrl:'https://example.com/'}}}"),
                print("sendShareReq"));
        answer(WXEntryActivity.class, new SendMessageToWX.Resp());
    }

    /** WeChat answers the request it received; the app's entry activity takes the reply. */
    private void answer(Class<? extends Activity> entry, BaseResp resp) {
        // Each answer takes the latest request sent, so it must follow its own send call before
        // the next one.
        Robolectric.buildActivity(entry, WeChatApp.reply(app, WeChatApp.nextRequest(app), resp)).create();
    }

    private static JSCallback print(String method) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Keep-alive payloads print the same as one-shot ones.
                invoke(data);
            }
        };
    }
}
