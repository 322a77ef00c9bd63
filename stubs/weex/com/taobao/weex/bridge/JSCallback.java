package com.taobao.weex.bridge;

/** Stand-in for the uni-app / Weex runtime's handle on a JS callback; the runtime hands it in. */
public interface JSCallback {

    /** Calls the JS function once; the runtime then drops it. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for further calls. */
    void invokeAndKeepAlive(Object data);
}
