package com.obvenor.uniplugin_wxpay;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the uni-app host for the tests: makes the module on the application context as the host
 * does and records every payload that reaches the JS callback.
 */
public abstract class Host {

    /**
     * Tests compare whole payload lists with equals, so these must match what the module sends
     * field for field.
     */
    protected static final JSONObject COMMON_ERROR = json("{code:-1, msg:'普通错误'}");
    protected static final JSONObject SEND_FAILED = json("{code:-1, msg:'发送请求失败'}");
    protected static final JSONObject OK = json("{code:0, msg:'ok'}");

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final WXPayModule module = new WXPayModule();
    protected final List<JSONObject> js = new ArrayList<>();
    protected final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            // A payload that is not a JSONObject fails the test here with a ClassCastException.
            js.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive calls are recorded like plain ones, so tests cannot tell them apart.
            invoke(data);
        }
    };

    @Before
    public void loadModule() {
        // JUnit runs superclass @Before methods first, so the instance is set before a subclass's
        // own @Before calls the module.
        module.mWXSDKInstance = new WXSDKInstance(app);
    }

    protected static JSONObject json(String text) {
        return JSON.parseObject(text);
    }
}
