/*
 * Drives the four WeChat entry activities, two per app package, with replies built through
 * WeChatApp and checks what each one does with them. The setup sends a login request so that every
 * reply can be addressed to the package that asked. Each test then builds every activity from the
 * same kind of intent. The cases are: auth replies that reach the JS callback as code and message
 * pairs; replies that arrive with no callback or no API, which open the app instead; and requests
 * WeChat starts itself, which only finish the activity.
 */
package com.obvenor.uniplugin_wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvenor.stubs.WeChatApp;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

/** The callback activities WeChat answers to, one pair per app package. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest extends Host {

    /**
     * Every test loops over all four classes, so an entry activity left out of this list is not
     * covered.
     */
    private static final List<Class<? extends Activity>> ENTRIES = List.of(
            com.obvenor.miku.wxapi.WXEntryActivity.class, com.obvenor.miku.wxapi.WXPayEntryActivity.class,
            com.obvenor.mikus.wxapi.WXEntryActivity.class, com.obvenor.mikus.wxapi.WXPayEntryActivity.class);

    private Intent request;

    @Before
    public void login() throws Exception {
        WeChatApp.install(app);
        module.sendAuthReq(json("{appid:'wx1234', scope:'snsapi_userinfo', state:'s42'}"), callback);
        // Kept for reply, which reads the calling package from this request's extras to address
        // each answer.
        request = WeChatApp.nextRequest(app);
    }

    /**
     * The reply is an auth response, so WeChatApp addresses it to the default entry class; the
     * tests still build whichever entry class they need from it.
     */
    private Intent reply(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        return WeChatApp.reply(app, request, resp);
    }

    @Test
    public void eachErrorCodeReachesJsWithItsMessage() {
        // Codes pair by position with expected: -1 gives COMMON_ERROR, -2 to -5 keep their code
        // with a message each, and 7 comes out as code -1 with its own message.
        int[] codes = {-1, -2, -3, -4, -5, 7};
        List<Object> expected = List.of(COMMON_ERROR, json("{code:-2, msg:'用户点击取消并返回'}"),
                json("{code:-3, msg:'发送失败'}"), json("{code:-4, msg:'授权失败'}"),
                json("{code:-5, msg:'微信不支持'}"), json("{code:-1, msg:'未知错误'}"));
        for (Class<? extends Activity> entry : ENTRIES) {
            // The one login callback keeps receiving across activities, so payloads are cleared
            // per entry to compare only this entry's six.
            js.clear();
            // The first reply creates the activity, the later ones reach it as new intents.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(entry, reply(codes[0])).create();
            for (int i = 1; i < codes.length; i++) {
                controller.newIntent(reply(codes[i]));
            }
            assertEquals(entry.getName(), expected, js);
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void withNoWaitingCallbackOrNoApiTheAppIsOpened() throws Exception {
        Intent reply = reply(0);
        // Cleared once, this holds for both loops below.
        WXPayModule.setJSCallback(null);
        for (Class<? extends Activity> entry : ENTRIES) {
            assertTrue(Robolectric.buildActivity(entry, reply).create().get().isFinishing());
            assertAppOpened(shadowOf(app).getNextStartedActivity());
        }

        Field api = WXPayModule.class.getDeclaredField("wxapi");
        api.setAccessible(true);
        // A null target sets the static field, leaving the module with no API.
        api.set(null, null);
        for (Class<? extends Activity> entry : ENTRIES) {
            // Both create and newIntent open the app, hence two starts checked per entry.
            assertTrue(Robolectric.buildActivity(entry, reply).create().newIntent(reply).get().isFinishing());
            assertAppOpened(shadowOf(app).getNextStartedActivity());
            assertAppOpened(shadowOf(app).getNextStartedActivity());
        }
        assertTrue(js.isEmpty());
    }

    @Test
    public void aRequestFromWeChatOnlyFinishes() {
        Bundle bundle = new Bundle();
        // A request of WeChat's own rather than a reply, sent to this package's default entry
        // class.
        new GetMessageFromWX.Req().toBundle(bundle);
        Intent fromWeChat = WeChatApp.send(app, app.getPackageName(), MMessageActV2.DEFAULT_ENTRY_CLASS_NAME, bundle);
        for (Class<? extends Activity> entry : ENTRIES) {
            assertTrue(Robolectric.buildActivity(entry, fromWeChat).create().get().isFinishing());
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(js.isEmpty());
    }

    /** Asserts that the entry activity opened the app's own package in a new task. */
    private void assertAppOpened(Intent start) {
        assertEquals(app.getPackageName(), start.getPackage());
        // Masking tests only the NEW_TASK bit, so other flags on the intent are allowed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
