/*
 * Stand-in for the Huawei push SDK's com.huawei.android.pushagent.api.PushEventReceiver (the SDK
 * is served by no registry). The SDK delivers to the app's receiver by broadcast; onReceive runs
 * on the main thread: REGISTRATION gives onToken, RECEIVE gives onPushMsg, CLICK gives onEvent
 * with NOTIFICATION_OPENED.
 */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public abstract class PushEventReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_CLICK = "com.huawei.android.push.intent.CLICK";
    /** Extra of REGISTRATION: the token. */
    public static final String EXTRA_TOKEN = "device_token";
    /** Extra of RECEIVE: the message bytes. */
    public static final String EXTRA_MESSAGE = "msg_data";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_REGISTRATION.equals(action)) {
            onToken(context, extras.getString(EXTRA_TOKEN), extras);
        } else if (ACTION_RECEIVE.equals(action)) {
            onPushMsg(context, extras.getByteArray(EXTRA_MESSAGE), extras);
        } else if (ACTION_CLICK.equals(action)) {
            onEvent(context, PushReceiver.Event.NOTIFICATION_OPENED, extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
