/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushClient (the SDK is served by no
 * registry). registerPush gives this device a regId, keeps it, and reports the result to the
 * app's PushMessageReceiver by broadcast (so on the main thread), as the SDK does; pausePush and
 * resumePush keep the paused state. Each call is written to the SDK's log (SdkLog).
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.xiaomi.push.log.SdkLog;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    private static final String PREFS = "mipush_client";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(PushMessageReceiver.TYPE_REGISTER, 1, Collections.<String>emptyList());
        } else {
            String regId = getRegId(context);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
            }
            prefs(context).edit().putString("regId", regId).putBoolean("paused", false).apply();
            result = new MiPushCommandMessage(PushMessageReceiver.TYPE_REGISTER, 0, Collections.singletonList(regId));
        }
        SdkLog.log(context, "registerPush result " + result.getResultCode());
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_REGISTER);
        intent.putExtra(PushMessageReceiver.EXTRA_PAYLOAD, result);
        context.sendBroadcast(intent);
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("regId", null);
    }

    public static void pausePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", true).apply();
        SdkLog.log(context, "pausePush");
    }

    public static void resumePush(Context context, String category) {
        prefs(context).edit().putBoolean("paused", false).apply();
        SdkLog.log(context, "resumePush");
    }
}
