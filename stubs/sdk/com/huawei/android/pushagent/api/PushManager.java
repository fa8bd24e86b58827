/*
 * Stand-in for the Huawei push SDK's com.huawei.android.pushagent.api.PushManager (the SDK is
 * served by no registry). requestToken gives this device a token, keeps it, and hands it to the
 * app's PushEventReceiver by broadcast (so on the main thread), as the SDK does;
 * enableReceiveNotifyMsg keeps whether notification messages are wanted.
 */
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "huawei_push";
    /** The push region this stand-in device belongs to. */
    private static final String BELONG_ID = "1";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void requestToken(Context context) {
        String token = prefs(context).getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("token", token).apply();
        }
        Intent intent = new Intent(PushEventReceiver.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushEventReceiver.EXTRA_TOKEN, token);
        intent.putExtra("belongId", BELONG_ID);
        context.sendBroadcast(intent);
    }

    public static void enableReceiveNotifyMsg(Context context, boolean enable) {
        prefs(context).edit().putBoolean("receiveNotifyMsg", enable).apply();
    }
}
