/*
 * Chooses a push provider by device maker and binds or unbinds the device on the app server. While
 * the Huawei switch is on, Huawei devices request a Huawei token; all others register, or resume,
 * Xiaomi push. The receivers call sendMyStateUrl once an ID arrives. startPushService calls it
 * directly only when resuming Xiaomi with an ID already known. sendMyStateUrl builds a JSON
 * payload from the stored channel_id, channel_style and userId and sends it with a bind or unbind
 * call through HttpService.
 */
package com.talvifen.doorapp.push.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.huawei.android.pushagent.api.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 推送工具类。
 */
public class PushUtils {

    /**
     * 是否启动华为推送
     */
    private static boolean IS_PUSH_SUPPORT_HUAWEI = true;

    public static void startPushService(final Activity mActivity) {
        // The match ignores case, so "HUAWEI" also matches. The token arrives later in
        // PushReceiverHuawei.onToken, which stores it and binds.
        if (IS_PUSH_SUPPORT_HUAWEI && "huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            Log.i("---启动华为推送---");
            PushManager.requestToken(mActivity);
        } else {
            String channel_id = SPManager.getInstance(mActivity).get("channel_id", "");
            String id = MiPushClient.getRegId(mActivity);

            // Both the stored channel_id and the SDK's registration ID must be present to resume
            // and rebind at once. Otherwise the push is registered afresh, and the bind follows in
            // PushReceiverXiaomi.onCommandResult.
            if (!StringUtil.isStringNullOrEmpty(channel_id) && !StringUtil.isStringNullOrEmpty(id)) {
                Log.i("---恢复小米推送---");
                //重新启动小米推送
                MiPushClient.resumePush(mActivity, null);
                sendMyStateUrl(mActivity, "0");
            } else {
                Log.i("---启动小米推送---");
                //首次启动小米推送
                MiPushClient.registerPush(mActivity, XMConstants.XM_APP_ID, XMConstants.XM_APP_KEY);
            }
        }
    }

    /**
     * 停止推送
     */
    public static void stopPushService(Activity mActivity) {
        if (IS_PUSH_SUPPORT_HUAWEI && "huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            Log.i("---停止华为推送---");
            // This only stops Huawei notification messages; no unbind request is sent to the
            // server.
            PushManager.enableReceiveNotifyMsg(mActivity, false);
        } else {
            Log.i("---暂停小米推送---");
            MiPushClient.pausePush(mActivity, null);
        }
    }

    /**
     * Returns a map with one key, "message", holding the whole JSON payload as a string.
     */
    private static Map<String, String> sendMyStateUrlParams(String state) {
        EbeiApplication.getUserAccount();
        String channel_id = SPManager.getInstance(EbeiApplication.getContext()).get("channel_id", "");
        // The "huawei" or "xiaomi" stored by the receivers is sent as the platform.
        String phoneplatform = SPManager.getInstance(EbeiApplication.getContext()).get("channel_style", "");

        Map<String, String> valuePair = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("platform", phoneplatform);  //推送平台
            jsonObject.put("deviceid", channel_id);  //推送工具id
            jsonObject.put("dev", "0");                  //安卓推送0，ios 推送1
            jsonObject.put("time", TimeUtil.getCurrentTime());
            jsonObject.put("userid", SPManager.getInstance(EbeiApplication.getContext()).get("userId", ""));
            jsonObject.put("role", "1");
            // Only "0" binds, and any other value unbinds. For example, state "1" sends bind "0"
            // and goes through doUnBindPush.
            if ("0".equals(state)) {
                jsonObject.put("bind", "1");                  //0是解绑；1是绑定
            } else {
                jsonObject.put("bind", "0");                  //0是解绑；1是绑定
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If put throws part way through, the fields added so far are still sent.
        valuePair.put("message", jsonObject.toString());
        return valuePair;
    }

    /**
     * 向服务器绑定或解绑push功能
     * state 为0时代表绑定，否则代表解绑
     */
    public static void sendMyStateUrl(Context context, String state) {
        Map<String, String> valuePair = sendMyStateUrlParams(state);
        HttpService mHttpService = HttpService.getInstance();
        HttpCommonServiceRx mHttpCommonServiceRx = mHttpService.getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        Call<ResponseBody> call;
        if ("0".equals(state)) {
            // The headers are built from the same map that forms the request body.
            call = mHttpCommonServiceRx.doBindPush(valuePair, HttpService.generateHeaders(valuePair));
        } else {
            call = mHttpCommonServiceRx.doUnBindPush(valuePair, HttpService.generateHeaders(valuePair));
        }
        // onStart and onError are empty, so a failed bind or unbind is neither logged nor retried;
        // only a success is logged.
        mHttpService.executeHttp(context, call, new HttpListener<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode eResult) {

            }

            @Override
            public void onSuccess(String result) {
                Log.i("pushservice", "sendMyStateUrl : result = " + result);
            }
        }, String.class);
        Log.i("pushservice", "state = " + state);
    }


}
