/*
 * Starts, stops and sends messages through the PushService for the logged-in user, using static
 * methods that need only a Context.
 */
package com.talvifen.doorapp.mqtt;

import android.content.Context;
import android.util.Log;

import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;

public class MQTTHelper {

    public static MQTTHelper mMqttHelper;

    /**
     * Lazily creates the shared instance on the first call, checking again inside the class lock
     * before creating it.
     */
    public static MQTTHelper getInstance() {
        if (null == mMqttHelper) {
            synchronized (MQTTHelper.class) {
                if (null == mMqttHelper) {
                    mMqttHelper = new MQTTHelper();
                }
            }
        }
        return mMqttHelper;
    }

    public static void startWork(Context context) {
        // The push service is started only when preferences hold a non-empty userId. The device ID
        // is stored before the service starts; for example, userId 42 gives deviceID 1:42.
        String userId = SPManager.getInstance(context).get("userId", "");
        if (StringUtil.isStringNullOrEmpty(userId)) {
            Log.i("MQTTHelper", "没有获取当前登录人的信息");
        } else {
            SPManager.getInstance(context).put("deviceID", "1:" + userId);
            PushService.actionStart(context);
        }
    }

    /**
     * stop the work
     *
     * @param context
     */
    public static void stopWork(Context context) {
        PushService.actionStop(context);
    }

    /**
     * send message
     *
     * @param context
     * @param message
     */
    public static void sendMessage(Context context, String message) {
        PushService.actionSendMessage(context, message);
    }

}
