/*
 * Handles Huawei push callbacks. On a token, it stores the token as channel_id with channel_style
 * "huawei" and binds it on the server when the user is logged in. On a pass-through message, it
 * shows a system notification only when the app is flagged as not in the foreground. On a
 * notification open or button click, it cancels that notification, and plugin report results are
 * only logged.
 */
package com.talvifen.doorapp.push.huawei;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.huawei.android.pushagent.api.PushManager;

/**
 * 华为推送接收类。
 */
public class PushReceiverHuawei extends PushEventReceiver {

    private static final int SEND_MY_STATE = -1;

    @SuppressLint("NewApi")
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        // extras is read without a null check, so the SDK must supply a non-null Bundle here.
        String belongId = extras.getString("belongId");
        String content = "获取token和belongId成功，token = " + token + "," + "belongId = " + belongId;
        // Turns notification messages back on, since PushUtils.stopPushService turns them off on
        // Huawei devices.
        PushManager.enableReceiveNotifyMsg(context, true);
        SPManager.getInstance(context).put("channel_id", token);
        SPManager.getInstance(context).put("channel_style", "huawei");
        Log.i("注册成功" + "onToken" + content);

        // The flag defaults to true, so a bind is sent only after "isLoginOffline" has been stored
        // as false.
        boolean isLoginOffline = SPManager.getInstance(context).get("isLoginOffline", true);
        if (!isLoginOffline) {
            // "0" makes sendMyStateUrl send a bind request.
            PushUtils.sendMyStateUrl(context, "0");
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            //CP可以自己解析消息内容，然后做相应的处理
            String content = "收到一条Push消息： " + new String(msg, "UTF-8");
            Log.i(getClass(), "华为推送:收到一条推送 " + new String(msg, "UTF-8"));
            // The flag defaults to true, so no notification is shown until "isAPPForeground" has
            // been stored as false.
            boolean isAPPForeground = SPManager.getInstance(context).get("isAPPForeground", true);
            if (!isAPPForeground) {
                // Expected form is "title@ebei@text". Without the separator, contentMessage[1]
                // throws, the catch below takes it, and no notification appears.
                String[] contentMessage = new String(msg, "UTF-8").split("@ebei@");

                String ns = Context.NOTIFICATION_SERVICE;
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

                String contentTitle = contentMessage[0];
                String contentText = contentMessage[1];
                Intent notificationIntent = new Intent(context, HomepageActivity.class);
                // Request code 0 with no flags gives every notification the same PendingIntent,
                // which opens HomepageActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

                	//启动栏通知
                int id = (int) (Math.random() * 100);
                Notification mNotification = PublicUtil.getNotification(contentTitle, contentText, pendingIntent, id)
                        .build();
                mNotificationManager.notify(id, mNotification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        String msg = "";
        if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event)
                || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // A missing "pushNotifyId" yields 0, and then no notification is cancelled.
            int notifyId = extras.getInt("pushNotifyId", 0);
            if (0 != notifyId) {
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(notifyId);
            }
            String content = "收到通知附加消息： " + extras.getString("pushMsg");
            Log.i("onEvent" + content);
        } else if (PushReceiver.Event.PLUGINRSP.equals(event)) {
            final int TYPE_LBS = 1;
            final int TYPE_TAG = 2;
            // Only report types 1 and 2 get a label; any other value, including the default -1,
            // leaves msg empty, so only the boolean result is logged.
            int report = extras.getInt("reportType", -1);
            boolean result = extras.getBoolean("isReportSuccess", false);
            if (TYPE_LBS == report) {
                msg = "LBS report result :";
            } else if (TYPE_TAG == report) {
                msg = "TAG report result :";
            }
            Log.i("onEvent" + msg + result);
        }
        super.onEvent(context, event, extras);
    }
}
