package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.opendoor.bean.PostVisitorBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import backend.BackendServer;
import retrofit2.Call;

/** Issue 4 / J22: a visitor pass saved through the app's HTTP layer is found by its scene and in the owner's list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class VisitorPassTest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        BackendServer.start();
    }

    @Test
    public void passSavedIsFoundBySceneAndInOwnersList() throws Exception {
        HttpService http = HttpService.getInstance();
        HttpOperateServiceRx service = http.getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        HttpOperateServiceRx jsonService = http.getJsonRxGsonRetrofit().create(HttpOperateServiceRx.class);

        // The owner's authorised default house, as VisitorTrafficActivity picks it (seeded member 5001).
        Map<String, String> params = new HashMap<>();
        params.put("memberId", "5001");
        JSONArray roads = call(service.getBuildLocation(params, HttpService.generateHeaders(params)))
                .getJSONObject("data").getJSONArray("authBuildings");
        JSONObject road = null;
        for (int i = 0; i < roads.length() && road == null; i++) {
            JSONObject r = roads.getJSONObject(i);
            road = "1".equals(r.optString("authType")) && "1".equals(r.optString("isDefault")) ? r : null;
        }
        String ownerId = road.getString("ownerId");

        String phone = String.format("1392000%04d", System.nanoTime() / 1000 % 10000);
        PostVisitorBean info = new PostVisitorBean();
        info.setOwnerId(ownerId);
        info.setTelephone(phone);
        info.setHouseInfoId(road.getString("houseId"));
        info.setAddress(road.getString("address"));
        info.setAvailNumber("2");
        info.setVisitor("赵六");
        info.setExpiryDate("1");
        info.setLimitDay("1");
        info.setAvailDate("2030-01-01 00:00:00");
        info.setVisitReason("探亲访友");
        info.setAppletId("73");
        JSONObject saved = call(jsonService.saveVisitPass(RequestBody.create(JSON, new Gson().toJson(info))));
        assertEquals(1, saved.getJSONObject("data").getInt("result"));
        String scene = saved.getJSONObject("data").getString("scene");

        JSONObject pass = call(jsonService.getVisitPass(RequestBody.create(JSON, "{\"scene\":\"" + scene + "\"}")))
                .getJSONObject("data");
        assertEquals(phone, pass.getString("telephone"));
        String picPath = app.getCacheDir() + File.separator + "share.png";
        AtomicReference<String> file = new AtomicReference<>();
        http.downloadFile(app, listener(file), null, pass.getString("codePath"), picPath);
        assertTrue(TestSupport.waitFor(() -> file.get() != null, 5000));
        Bitmap code = BitmapFactory.decodeFile(picPath);
        assertNotNull(code);
        assertEquals(300, code.getWidth());

        JSONArray visitors = call(jsonService.getVisitorRecord(RequestBody.create(JSON, "{\"ownerId\":\"" + ownerId + "\"}")))
                .getJSONArray("data");
        boolean listed = false;
        for (int i = 0; i < visitors.length(); i++) {
            listed |= phone.equals(visitors.getJSONObject(i).getString("telephone"));
        }
        assertTrue(listed);
    }

    /** Runs a call through HttpService.executeHttp as the screens do and returns the reply; fails on an error. */
    private static JSONObject call(Call<ResponseBody> call) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        HttpService.getInstance().executeHttp(null, call, listener(reply), String.class, false);
        assertTrue(TestSupport.waitFor(() -> reply.get() != null, 5000));
        JSONObject json = new JSONObject(reply.get());
        assertEquals(reply.get(), "200", json.getString("status"));
        return json;
    }

    private static HttpListener<String> listener(AtomicReference<String> result) {
        return new HttpListener<String>() {
            @Override
            public void onSuccess(String value) {
                result.set(value);
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                result.set("{\"status\":\"" + errorCode.getErrorMsg() + "\"}");
            }
        };
    }
}
