package com.obvenor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;

/**
 * Stand-in for WeChat, the app on the phone, played on Robolectric. The real OpenSDK talks to it
 * as to WeChat: it is installed as package com.tencent.mm, signed with the certificate the SDK
 * checks, hands over the requests the SDK sent it, and replies with what its caller gives it
 * through the SDK's own channel.
 */
public final class WeChatApp {

    public static final String PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
    private static final String PAY_ENTRY_KEY = "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME";
    private static final String PAY_ENTRY = PACKAGE + ".PayEntryActivity";

    private WeChatApp() {}

    /** Makes com.tencent.mm known to the app's PackageManager, as installed WeChat is. */
    public static void install(Context context) throws ReflectiveOperationException {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(PAY_ENTRY_KEY, PAY_ENTRY);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The next request that the app sent to WeChat, or null when it sent none. */
    public static Intent nextRequest(Context context) {
        Application app = (Application) context.getApplicationContext();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !PACKAGE.equals(intent.getComponent().getPackageName())));
        return intent;
    }

    /**
     * Answers a request as WeChat does: to the calling package's pay entry for a pay reply, its
     * WXEntryActivity otherwise. Returns the intent that starts the app's entry activity.
     */
    public static Intent reply(Context context, Intent request, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String entry = resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX
                ? ".wxapi.WXPayEntryActivity" : MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
        return send(context, request.getStringExtra(ConstantsAPI.APP_PACKAGE), entry, bundle);
    }

    /** Sends a message bundle (a reply or WeChat's own request) to an entry activity of the app. */
    public static Intent send(Context context, String appPackage, String entry, Bundle bundle) {
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        args.targetClassName = appPackage + entry;
        args.bundle = bundle;
        Context weChat = new ContextWrapper(context.getApplicationContext()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.send(weChat, args);
        return shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
    }
}
