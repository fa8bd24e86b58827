/*
 * Stand-in for the chinaums (UnionPay merchant services) pay SDK's
 * com.chinaums.pppay.unify.UnifyPayPlugin (the SDK is served by no registry). No payment is made
 * here: a request is checked, logged and answered unpaid with a toast.
 */
package com.chinaums.pppay.unify;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class UnifyPayPlugin {

    private static final String TAG = "UnifyPayPlugin";

    private static UnifyPayPlugin instance;

    private final Context context;

    private UnifyPayPlugin(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UnifyPayPlugin(context);
        }
        return instance;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        if (request == null || TextUtils.isEmpty(request.payChannel) || TextUtils.isEmpty(request.payData)) {
            Log.e(TAG, "invalid pay request");
            Toast.makeText(context, "支付参数错误", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.i(TAG, "channel " + request.payChannel + " unpaid: " + request.payData);
        Toast.makeText(context, "未支付", Toast.LENGTH_SHORT).show();
    }
}
