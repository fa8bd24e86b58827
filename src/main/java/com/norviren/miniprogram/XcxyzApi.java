/*
 * Turns a WeChat pay request into a mini-program launch. It checks the PayReq and parses its
 * packageValue as ampersand-separated key=value pairs. It then packs the signed payment fields
 * into JSON, which is URL-encoded, Base64-encoded and URL-encoded again. That data goes with fee,
 * body and name as query parameters on the mini-program path. The launch targets the release build
 * whose userName is req.appId and is sent through the IWXAPI that the constructor was given or
 * created.
 */
package com.norviren.miniprogram;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class XcxyzApi {
    private final static String TAG = XcxyzApi.class.getSimpleName();
    private IWXAPI iwxapi;

    public XcxyzApi(IWXAPI api){
        iwxapi = api;
    }

    /**
     * Creates the API object and registers appId with it, so sendReq can be called straight after
     * construction.
     */
    public XcxyzApi(Context context, String appId){
        iwxapi = WXAPIFactory.createWXAPI(context, appId);
        iwxapi.registerApp(appId);
    }
    /**
     * 此类支持通过packageValue设置小程序内部路径，以达到直接向小程序内部指定页面发起支付的目的。
     * 此外，支付的同时如需携带任意自定义字符数据，也可将packageValue按照约定的格式赋值，以供小程序内部支付逻辑做一些自定义识别。
     *
     * @param req PayReq，封装请求支付所需要的参数。具体请查看{@link PayReq#PayReq()}和{@link PayReq#checkArgs()}中的要求。
     *            其中：packageValue为"path=pages/path/path&body=body&fee=fee&name=name"格式的字段，其中：
     *                  1、pages/path/path用于定义小程序内部路径。
     *                  2、body和fee分别表示商品描述和订单金额，其中金额单位为分。
     *                  3、name表示商品名称。
     * @return 调用成功则返回true
     */
    public boolean sendReq(PayReq req) {
        boolean result;
        if (req == null) {
            Log.e(TAG, "PayReq不能为空");
            result = false;
            return result;
        }
        // A blank extData is replaced by the literal "extData", so checkArgs always sees a
        // non-empty value here.
        req.extData = TextUtils.isEmpty(req.extData) ? "extData" : req.extData;
        // 校验PayReq必要字段
        result = req.checkArgs();
        if (!result) {
            return result;
        }
        // 解析packageValue内部数据
        String packageValue = req.packageValue;
        Map<String, String> map = new HashMap<>();
        // Each entry is split on "=", so "path=pages/a&fee=100&x" maps x to null. A value
        // containing "=" (as in "k=a=b") yields three parts and is stored as null. A repeated key
        // keeps its last value.
        String[] entries = packageValue.split("&");
        for (String entry : entries) {
            String[] kv = entry.split("=");
            String k = kv[0];
            String v = null;
            if (kv.length == 2) {
                v = kv[1];
            }
            map.put(k, v);
        }
        // 解析自定义字段
        String path = map.get("path");
        String body = map.get("body");
        String fee = map.get("fee");
        String name = map.get("name");
        // name is optional. "fee=" splits to just ["fee"], so fee is null and is rejected here
        // before the digit check.
        if (path == null || body == null || fee == null) {
            Log.e(TAG, "packageValue参数中数据不完整");
            result = false;
            return result;
        }
        if (!TextUtils.isDigitsOnly(fee)) {
            Log.e(TAG, "packageValue参数中fee必须全为数字(交易金额单位为分)");
            result = false;
            return result;
        }
        // With HTML escaping disabled, characters such as "=" and "&" in the package value stay
        // literal in the JSON instead of becoming escape sequences.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Map<String, String> tmap = new HashMap<>();
        tmap.put("appid", req.appId);
        tmap.put("partnerid", req.partnerId);
        tmap.put("prepayid", req.prepayId);
        tmap.put("timeStamp", req.timeStamp);
        tmap.put("nonceStr", req.nonceStr);
        // package carries the whole original packageValue, including the path, body, fee and name
        // entries.
        tmap.put("package", req.packageValue);
        tmap.put("sign", req.sign);
        String mpData = gson.toJson(tmap);
        Log.i(TAG, "----mpData1 = " + mpData);
        try {
            mpData = URLEncoder.encode(mpData, "utf-8");
            Log.i(TAG, "----mpData2 = " + mpData);
            mpData = base64Encode(mpData);
            Log.i(TAG, "----mpData3 = " + mpData);
            // Base64 output can contain "+", "/" and "=", which would be misread in a query
            // string, so it is URL-encoded a second time.
            mpData = URLEncoder.encode(mpData, "utf-8");
            Log.i(TAG, "----mpData4 = " + mpData);
            // body and name are encoded so that an "&" or "=" inside them cannot split the query
            // that is built below.
            body = URLEncoder.encode(body, "utf-8");
            if (!TextUtils.isEmpty(name)) {
                name = URLEncoder.encode(name, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "内部错误");
            result = false;
            return result;
        }
        // A missing name still produces an empty name parameter, for example
        // "pages/p?data=...&fee=100&body=x&name=".
        path = String.format("%s?data=%s&fee=%s&body=%s&name=%s", path, mpData, fee, body, name != null ? name : "");
        WXLaunchMiniProgram.Req launchMiniProgram = new WXLaunchMiniProgram.Req();
        launchMiniProgram.userName = req.appId;
        launchMiniProgram.path = path;
        launchMiniProgram.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        result = iwxapi.sendReq(launchMiniProgram);
        return result;
    }

    /**
     * NO_WRAP leaves out line breaks, so the encoded data stays on a single line inside the query.
     */
    private String base64Encode(String json) throws UnsupportedEncodingException {
        return android.util.Base64.encodeToString(json.getBytes("utf-8"), android.util.Base64.NO_WRAP);
    }
}
