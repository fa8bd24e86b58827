/*
 * Handles Xiaomi push callbacks. A notification click opens HomepageActivity, and an arriving
 * notification is only logged, while pass-through messages are ignored. A successful "register"
 * command result stores the registration ID as channel_id with channel_style "xiaomi" and binds it
 * on the server when the user is logged in. onReceiveRegisterResult only keeps the ID in the
 * instance field and logs it.
 */
package com.talvifen.doorapp.push.xiaomi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送接收类。
 */
public class PushReceiverXiaomi extends PushMessageReceiver {

    /**
     * This field is an instance field, so the failure logs show null unless this same receiver
     * object has already stored an ID.
     */
    private String mRegId;

    private static final int SEND_MY_STATE = -1;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    /**
     * 通知点击事件
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.v("onNotificationMessageClicked is called. " + message.toString());
        Intent notificationIntent = new Intent(context, HomepageActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an Activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(notificationIntent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        message.toString();
        Log.i(getClass(), "小米推送:收到一条推送 " + message.toString());
    }

    @SuppressLint("NewApi")
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.i(getClass(), "小米推送：获取给服务器发送命令的结果" + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The first command argument, or null when there are none; on a successful register it
        // holds the registration ID.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 means the command succeeded; any other code goes to the failure
            // log.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                SPManager.getInstance(context).put("channel_id", mRegId);
                SPManager.getInstance(context).put("channel_style", "xiaomi");
                Log.i("注册成功" + "mRegId:" + mRegId);
                //注册成功后向服务器列表绑定push
                boolean isLoginOffline = SPManager.getInstance(context).get("isLoginOffline", true);
                if (!isLoginOffline) {
                    PushUtils.sendMyStateUrl(context, "0");
                }
            } else {
                Log.i("注册失败" + "----" + mRegId);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v("onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.i("注册成功" + "mRegId:" + mRegId);
            } else {
                Log.i("注册失败" + "----" + mRegId);
            }
        }
    }

}
