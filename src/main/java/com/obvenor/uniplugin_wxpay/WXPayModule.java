/*
 * Bridges a Weex/uni-app JavaScript page to the WeChat Open SDK for an install check, payment,
 * login authorization and message sharing. Each request method reads a JSON argument, creates and
 * registers an IWXAPI for the supplied appid, builds the matching SDK request and sends it. A send
 * failure or empty argument is reported at once through the caller's callback. On a successful
 * send, the callback is stored in a static field, and that static API and callback are exposed
 * through getters so other code can deliver WeChat's reply.
 */
package com.obvenor.uniplugin_wxpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * As a DestroyableModule, each page instance gets its own object, but the API handle and pending
 * callback are static and shared across all instances.
 */
public class WXPayModule extends WXSDKEngine.DestroyableModule {

    private static final String TAG = "WXPayModule";

    /**
     * JSON keys for share arguments; "text" is both KEY_ARG_TEXT and KEY_ARG_MESSAGE_MEDIA_TEXT,
     * and buildSharingMessage looks it up on the top-level object, not inside "media".
     */
    public static final String KEY_ARG_SCENE = "scene";
    public static final String KEY_ARG_TEXT = "text";
    public static final String KEY_ARG_MESSAGE = "message";
    public static final String KEY_ARG_MESSAGE_TITLE = "title";
    public static final String KEY_ARG_MESSAGE_DESCRIPTION = "description";
    public static final String KEY_ARG_MESSAGE_THUMB = "thumb";
    public static final String KEY_ARG_MESSAGE_MEDIA = "media";
    public static final String KEY_ARG_MESSAGE_MEDIA_TEXT = "text";
    public static final String KEY_ARG_MESSAGE_MEDIA_TYPE = "type";
    public static final String KEY_ARG_MESSAGE_MEDIA_URL = "url";
    public static final String KEY_ARG_MESSAGE_MEDIA_EXTINFO = "extInfo";
    public static final String KEY_ARG_MESSAGE_MEDIA_EMOTION = "emotion";
    public static final String KEY_ARG_MESSAGE_MEDIA_FILE = "file";
    public static final String KEY_ARG_MESSAGE_MEDIA_IMAGE = "image";
    public static final String KEY_ARG_MESSAGE_MEDIA_MUSICURL = "musicUrl";
    public static final String KEY_ARG_MESSAGE_MEDIA_MUSICDATAURL = "musicDataUrl";
    public static final String KEY_ARG_MESSAGE_MEDIA_VIDEOURL = "videoUrl";
    public static final String KEY_ARG_MESSAGE_MEDIA_WEBPAGEURL = "webpageUrl";

    /** 分享到会话 */
    public static final int SCENE_SESSION = 0;
    /** 分享到朋友圈 */
    public static final int SCENE_TIMELINE = 1;
    /** 添加到微信收藏 */
    public static final int SCENE_FAVORITE = 2;

    /**
     * Values of message.media.type, mapped to SDK media objects in buildSharingMessage; a missing
     * type falls back to 7, webpage.
     */
    public static final int TYPE_WECHAT_SHARING_APP = 1;
    public static final int TYPE_WECHAT_SHARING_EMOTION = 2;
    public static final int TYPE_WECHAT_SHARING_FILE = 3;
    public static final int TYPE_WECHAT_SHARING_IMAGE = 4;
    public static final int TYPE_WECHAT_SHARING_MUSIC = 5;
    public static final int TYPE_WECHAT_SHARING_VIDEO = 6;
    public static final int TYPE_WECHAT_SHARING_WEBPAGE = 7;
    public static final int TYPE_WECHAT_SHARING_TEXT = 8;

    private static final String PREFS_NAME = "ObveNor.UniPlugin.Wechat";
    private static final String WX_APPID_KEY = "wechatappid";

    /**
     * Keys read from the pay and auth argument objects; pay needs the first seven, auth uses
     * appid, scope and state.
     */
    private static final String REQ_PARAM_APPID = "appid";
    private static final String REQ_PARAM_NONCESTR = "noncestr";
    private static final String REQ_PARAM_PACKAGE = "package";
    private static final String REQ_PARAM_PARTNERID = "partnerid";
    private static final String REQ_PARAM_PREPAYID = "prepayid";
    private static final String REQ_PARAM_TIMESTAMP = "timestamp";
    private static final String REQ_PARAM_SIGN = "sign";
    private static final String REQ_PARAM_STATE = "state";
    private static final String REQ_PARAM_SCOPE = "scope";

    /**
     * Keys of the result objects passed to JavaScript: code and msg for plain results, code,
     * state, country and lang for auth results.
     */
    private static final String REP_PARAM_CODE = "code";
    private static final String REP_PARAM_MSG = "msg";
    private static final String REP_PARAM_STATE = "state";
    private static final String REP_PARAM_COUNTRY = "country";
    private static final String REP_PARAM_LANG = "lang";

    /**
     * Human-readable messages returned in the msg field, all paired with code -1 in this class.
     */
    private static final String ERROR_SEND_REQUEST_FAILED = "发送请求失败";
    private static final String ERROR_INVALID_PARAMETERS = "参数格式错误";
    private static final String ERROR_WECHAT_NOT_INSTALLED = "未安装微信";
    public static final String ERROR_WECHAT_RESPONSE_UNSUPPORT = "微信不支持";
    public static final String ERROR_WECHAT_RESPONSE_USER_CANCEL = "用户点击取消并返回";
    public static final String ERROR_WECHAT_RESPONSE_COMMON = "普通错误";
    public static final String ERROR_WECHAT_RESPONSE_SENT_FAILED = "发送失败";
    public static final String ERROR_WECHAT_RESPONSE_AUTH_DENIED = "授权失败";
    public static final String ERROR_WECHAT_RESPONSE_UNKNOWN = "未知错误";

    /**
     * Replaced on every pay, auth or share call, so it holds the API for the most recent appid;
     * null before the first such call.
     */
    private static IWXAPI wxapi;
    /**
     * Single slot, so a second request sent before the first is answered overwrites the first
     * request's callback.
     */
    private static JSCallback currentJsCallback;

    /**
     * Answers {code: 0, msg: "success"} when WeChat is installed, else {code: -1, msg:
     * ERROR_WECHAT_NOT_INSTALLED}.
     */
    @JSMethod
    public void isWxInstalled(JSCallback jsCallback){
        // A throwaway API with an empty appid, kept local so the shared wxapi is left untouched.
        IWXAPI api = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(),"",true);
        if (api.isWXAppInstalled()) {
            sendResponse(0, "success", jsCallback);
        }else{
            Log.i(TAG, ERROR_WECHAT_NOT_INSTALLED);
            sendResponse(-1, ERROR_WECHAT_NOT_INSTALLED, jsCallback);
        }
    }

    @JSMethod
    public void sendPayReq(JSONObject jsonParams, JSCallback jsCallback) {
        sendPayReq(mWXSDKInstance.getContext(), jsonParams, jsCallback);
    }

    /**
     * The context parameter is not used here; the API is built from the module instance's context.
     */
    private void sendPayReq(Context context, JSONObject jsonParams, JSCallback jsCallback) {
        // An empty object fails fast with code -1 and no SDK call, so wxapi keeps its previous
        // value.
        if (jsonParams.isEmpty()) {
            Log.i(TAG, "Payment empty parameters.");
            sendResponse(-1, ERROR_WECHAT_RESPONSE_COMMON, jsCallback);
            return;
        }

        String appId = jsonParams.getString(REQ_PARAM_APPID);
        Log.i(TAG, "sendPayReq: appid=" + appId);
        // Registering the appid before sendReq ties the request to the app that WeChat will
        // answer.
        wxapi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), appId, true);
        wxapi.registerApp(appId);

        PayReq req = new PayReq();
        req.appId = appId;
        // Every field is copied as a string from the arguments; a missing key leaves the field
        // null and is not checked here.
        req.partnerId = jsonParams.getString(REQ_PARAM_PARTNERID);
        req.prepayId = jsonParams.getString(REQ_PARAM_PREPAYID);
        req.nonceStr = jsonParams.getString(REQ_PARAM_NONCESTR);
        req.timeStamp = jsonParams.getString(REQ_PARAM_TIMESTAMP);
        req.packageValue = jsonParams.getString(REQ_PARAM_PACKAGE);
        req.sign = jsonParams.getString(REQ_PARAM_SIGN);

        // sendReq only reports whether the request was handed to WeChat, not whether payment
        // succeeded.
        boolean ret = wxapi.sendReq(req);
        if (ret) {
            Log.i(TAG, "Payment request has been sent successfully.");
            // Nothing is invoked yet on success; the stored callback waits for WeChat's
            // asynchronous result.
            setJSCallback(jsCallback);
        } else {
            Log.i(TAG, "Payment request has been sent unsuccessfully.");
            sendResponse(-1, ERROR_SEND_REQUEST_FAILED, jsCallback);
        }
    }

    @JSMethod
    public void sendAuthReq(JSONObject jsonParams, JSCallback jsCallback) {
        sendAuthReq(mWXSDKInstance.getContext(), jsonParams, jsCallback);
    }

    /**
     * Same flow as payment, but sends a SendAuth.Req carrying only scope and state; the appid is
     * used only to create and register the API.
     */
    private void sendAuthReq(Context context, JSONObject jsonParams, JSCallback jsCallback) {
        if (jsonParams.isEmpty()) {
            Log.i(TAG, "Auth empty parameters.");
            sendResponse(-1, ERROR_WECHAT_RESPONSE_COMMON, jsCallback);
            return;
        }

        String appId = jsonParams.getString(REQ_PARAM_APPID);
        Log.i(TAG, "sendAuthReq: appid=" + appId);
        wxapi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), appId, true);
        wxapi.registerApp(appId);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = jsonParams.getString(REQ_PARAM_SCOPE);
        req.state = jsonParams.getString(REQ_PARAM_STATE);

        boolean ret = wxapi.sendReq(req);
        if (ret) {
            Log.i(TAG, "Auth request has been sent successfully.");
            setJSCallback(jsCallback);
        } else {
            Log.i(TAG, "Auth request has been sent unsuccessfully.");
            sendResponse(-1, ERROR_SEND_REQUEST_FAILED, jsCallback);
        }
    }

    @JSMethod(uiThread = false)
    public void sendShareReq(JSONObject jsonParams, JSCallback jsCallback) {
        sendShareReq(mWXSDKInstance.getContext(), jsonParams, jsCallback);
    }

    /**
     * Runs on the non-UI thread chosen by the annotation on sendShareReq, so the bitmap and file
     * reads in buildSharingMessage happen there too.
     */
    private void sendShareReq(Context context, JSONObject jsonParams, JSCallback jsCallback) {
        if (jsonParams.isEmpty()) {
            Log.i(TAG, "Share empty parameters.");
            sendResponse(-1, ERROR_WECHAT_RESPONSE_COMMON, jsCallback);
            return;
        }

        String appId = jsonParams.getString(REQ_PARAM_APPID);
        Log.i(TAG, "sendShareReq: appid=" + appId);
        wxapi = WXAPIFactory.createWXAPI(mWXSDKInstance.getContext(), appId, true);
        wxapi.registerApp(appId);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond clock as a string gives each share its own transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());

        // Scene 0 maps to chat, 1 to Moments, 2 to Favorites; any other value or a missing key
        // becomes Moments, for example scene 5 is sent to Moments.
        if (jsonParams.containsKey(KEY_ARG_SCENE)) {
            int scene = jsonParams.getInteger(KEY_ARG_SCENE);
            switch (scene) {
                case SCENE_SESSION:
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    break;
                case SCENE_TIMELINE:
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    break;
                case SCENE_FAVORITE:
                    req.scene = SendMessageToWX.Req.WXSceneFavorite;
                    break;
                default:
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    break;
            }
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }

        // Built after the scene is set but before sending, so a failure while building the message
        // leaves nothing sent and no callback stored.
        req.message = buildSharingMessage(context, jsonParams);

        boolean ret = wxapi.sendReq(req);
        if (ret) {
            Log.i(TAG, "Message has been sent successfully.");
            setJSCallback(jsCallback);
        } else {
            Log.i(TAG, "Message has been sent unsuccessfully.");
            sendResponse(-1, ERROR_SEND_REQUEST_FAILED, jsCallback);
        }
    }

    /**
     * Builds either a plain text message or a titled rich-media message. The media part comes from
     * message.media, with its kind chosen by media.type.
     */
    protected WXMediaMessage buildSharingMessage(Context context, JSONObject jsonParams) {
        Log.d(TAG, "Start building message.");
        WXMediaMessage msg = new WXMediaMessage();

        WXMediaMessage.IMediaObject mediaObject;

        // A top-level "text" key takes priority, so any "message" object in the same arguments is
        // ignored; only the description is set, not the title.
        if (jsonParams.containsKey(KEY_ARG_MESSAGE_MEDIA_TEXT)) {
            WXTextObject textObject = new WXTextObject();
            textObject.text = jsonParams.getString(KEY_ARG_MESSAGE_MEDIA_TEXT);
            msg.description = textObject.text;
            mediaObject = textObject;
        } else {
            // Without "text", both "message" and its nested "media" object are expected to be
            // present.
            JSONObject jsonMessage = jsonParams.getJSONObject(KEY_ARG_MESSAGE);
            JSONObject jsonMedia = jsonMessage.getJSONObject(KEY_ARG_MESSAGE_MEDIA);

            msg.title = jsonMessage.getString(KEY_ARG_MESSAGE_TITLE);
            msg.description = jsonMessage.getString(KEY_ARG_MESSAGE_DESCRIPTION);

            // The thumbnail is optional; a null bitmap simply leaves the message without a thumb
            // image.
            Bitmap bitmap = Util.getThumbnail(context, jsonMessage, KEY_ARG_MESSAGE_THUMB);
            if (bitmap != null) {
                msg.setThumbImage(bitmap);
                // Recycled only after setThumbImage has been called with it.
                bitmap.recycle();
            }

            // Default when media.type is absent; an unknown number also lands in the webpage
            // branch via default.
            int type = TYPE_WECHAT_SHARING_WEBPAGE;
            if (jsonMedia.containsKey(KEY_ARG_MESSAGE_MEDIA_TYPE)) {
                type = jsonMedia.getInteger(KEY_ARG_MESSAGE_MEDIA_TYPE);
            }

            switch (type) {
                case TYPE_WECHAT_SHARING_APP:
                    WXAppExtendObject appExtendObject = new WXAppExtendObject();
                    appExtendObject.extInfo = jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_EXTINFO);
                    appExtendObject.filePath = jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_URL);
                    mediaObject = appExtendObject;
                    break;

                case TYPE_WECHAT_SHARING_EMOTION:
                    WXEmojiObject emojiObject = new WXEmojiObject();
                    // Emoji bytes are read from the stream; if no stream is returned or reading
                    // throws, emojiData is left unset and the emoji object is still used.
                    InputStream inputStream = Util.getFileInputStream(context, jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_EMOTION));
                    if (inputStream != null) {
                        try {
                            emojiObject.emojiData = Util.readBytes(inputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mediaObject = emojiObject;
                    break;

                case TYPE_WECHAT_SHARING_FILE:
                    WXFileObject fileObject = new WXFileObject();
                    fileObject.filePath = jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_FILE);
                    mediaObject = fileObject;
                    break;

                case TYPE_WECHAT_SHARING_IMAGE:
                    // A null image still produces a WXImageObject.
                    Bitmap image = Util.getBitmap(context, jsonMedia, KEY_ARG_MESSAGE_MEDIA_IMAGE, 0);
                    // Recycling follows construction, so the image object receives the bitmap
                    // before it is recycled.
                    mediaObject = new WXImageObject(image);
                    if (image != null) {
                        image.recycle();
                    }
                    break;

                case TYPE_WECHAT_SHARING_MUSIC:
                    WXMusicObject musicObject = new WXMusicObject();
                    musicObject.musicUrl = jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_MUSICURL);
                    musicObject.musicDataUrl = jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_MUSICDATAURL);
                    mediaObject = musicObject;
                    break;

                case TYPE_WECHAT_SHARING_VIDEO:
                    WXVideoObject videoObject = new WXVideoObject();
                    videoObject.videoUrl = jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_VIDEOURL);
                    mediaObject = videoObject;
                    break;

                case TYPE_WECHAT_SHARING_WEBPAGE:
                default:
                    // Handles type 7 and any unrecognized type, using media.webpageUrl.
                    mediaObject = new WXWebpageObject(jsonMedia.getString(KEY_ARG_MESSAGE_MEDIA_WEBPAGEURL));
                    break;

            }
        }

        msg.mediaObject = mediaObject;

        return msg;
    }

    /**
     * Static so code outside a module instance can report results through a stored callback.
     */
    public static void sendResponse(int code, String msg, JSCallback jsCallback) {
        Log.i(TAG, "sendResponse: code=" + code + ",msg=" + msg);
        JSONObject retJsonObject = new JSONObject();
        retJsonObject.put(REP_PARAM_CODE, code);
        retJsonObject.put(REP_PARAM_MSG, msg);
        // invokeAndKeepAlive leaves the callback usable, so one JS callback can receive more than
        // one result.
        jsCallback.invokeAndKeepAlive(retJsonObject);
    }

    /**
     * Auth results carry the code as a string, unlike the integer code in sendResponse.
     */
    public static void sendAuthResponse(String code, String state, String country, String lang, JSCallback jsCallback) {
        Log.i(TAG, "sendAuthResponse: state=" + state + ",country=" + country + ",lang=" + lang);
        JSONObject retJsonObject = new JSONObject();
        retJsonObject.put(REP_PARAM_CODE, code);
        retJsonObject.put(REP_PARAM_STATE, state);
        retJsonObject.put(REP_PARAM_COUNTRY, country);
        retJsonObject.put(REP_PARAM_LANG, lang);
        jsCallback.invokeAndKeepAlive(retJsonObject);
    }

    /**
     * Called only after a successful send, so it holds the callback of the latest request WeChat
     * accepted.
     */
    public static void setJSCallback(JSCallback jsCallback) {
        currentJsCallback = jsCallback;
    }

    /**
     * Returns the API from the last pay, auth or share call, or null if none has run.
     */
    public static IWXAPI getWXAPI() {
        return wxapi;
    }

    /**
     * Returns null until a request has been sent successfully.
     */
    public static JSCallback getJsCallback() {
        return currentJsCallback;
    }

    /**
     * Nothing is released; the static API and callback survive this module's destruction.
     */
    @Override
    public void destroy() {

    }
}
