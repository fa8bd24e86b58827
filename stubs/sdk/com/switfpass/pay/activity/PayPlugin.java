/*
 * Stand-in for the SwiftPass pay SDK's com.switfpass.pay.activity.PayPlugin (the SDK is served by
 * no registry). No payment is made here: a request is checked, logged and answered unpaid with a
 * toast.
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

    private static final String TAG = "PayPlugin";

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        if (msg == null || TextUtils.isEmpty(msg.getTokenId())) {
            Log.e(TAG, "invalid pay request");
            Toast.makeText(activity, "支付参数错误", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i(TAG, msg.getTradeType() + " unpaid: " + msg.getTokenId());
        Toast.makeText(activity, "未支付", Toast.LENGTH_SHORT).show();
    }
}
