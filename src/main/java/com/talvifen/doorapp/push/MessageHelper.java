/*
 * Turns one pushed message string into an EMessage, saves it through EMessageDao, broadcasts it as
 * "ACTION_MESSAGE_RECEIVE", and then vibrates and plays a sound unless the last ring was under 3
 * seconds ago. One shared instance is kept in a static field, and stopMessage clears it so the
 * next getInstance builds a new one.
 */
package com.talvifen.doorapp.push;

import android.content.Context;
import android.content.Intent;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;

import org.json.JSONObject;

/**
 * 信息辅助类。
 */
public class MessageHelper {

    public static MessageHelper mMqttMessageHelper;

    private Context mContext;

    private EMessageDao mMessageDao;

    public final static String SEND_FROM = "send_from";

    /**
     * The context from the first call is kept and used for every broadcast; contexts passed in
     * later calls are ignored until stopMessage resets the instance.
     */
    public static MessageHelper getInstance(Context mContext) {
        if (mMqttMessageHelper == null) {
            mMqttMessageHelper = new MessageHelper(mContext);
        }
        return mMqttMessageHelper;
    }

    private MessageHelper(Context mContext) {
        this.mContext = mContext;
    }

    public static void stopMessage() {
        mMqttMessageHelper = null;
    }

    public void receiveMessage(String msg) {
        String messageType = "";
        try {
            JSONObject jsonObjectMessage = new JSONObject(msg);
            messageType = jsonObjectMessage.optString("messageType");
        } catch (Exception ex) {
        }
        mMessageDao = EMessageDao.getInstance();

        Context context = EbeiApplication.getContext();

        EMessage message = new EMessage();
        message.initWithJson(msg);
        if (message != null) {
            message.setReadFlag("0");
            mMessageDao.insertOrUpdate(message);
            Intent intent = new Intent("ACTION_MESSAGE_RECEIVE");
            // The message goes into the broadcast as an extra, so EMessage must be Parcelable or
            // Serializable for this call to compile.
            intent.putExtra("MESSAGE", message);
            mContext.sendBroadcast(intent);
        }
        String currentTime = TimeUtil.getCurrentTime();
        // The stored time changes only when the device rings. With messages at 0, 2, 4 and 6
        // seconds, it rings at 0 (nothing stored), stays silent at 2 (diff 2), rings at 4 (diff 4)
        // and stays silent at 6.
        String msgRingTime = SPManager.getInstance(context).get("msgRingTime", "");
        //如果不是第一次收到消息，判断是否与上次收到消息的时间在3秒之内，3秒之内就不再打扰
        if (StringUtil.isEmpty(msgRingTime) || TimeUtil.calculateDiffTime(msgRingTime, currentTime, "second") >= 3) {
            SPManager.getInstance(context).put("msgRingTime", currentTime);
            CommonUtil.playVibrator(context);
            CommonUtil.playNotification(context);
        }
    }
}
