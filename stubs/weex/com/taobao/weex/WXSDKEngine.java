package com.taobao.weex;

/** Stand-in for the uni-app / Weex runtime's WXSDKEngine: only the module base class this plug-in extends. */
public class WXSDKEngine {

    /** A module the runtime creates, hands its instance in {@link #mWXSDKInstance}, and destroys with the page. */
    public abstract static class DestroyableModule {

        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
