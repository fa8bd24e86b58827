/*
 * Declares Retrofit endpoints for door access: building location, Bluetooth pass details, visit
 * reasons, visitor passes and records, door-opening logs and the app list. Every method returns a
 * Call of raw ResponseBody for the caller to execute and parse. Some paths are relative to the
 * Retrofit base URL, while others are absolute and bypass it.
 */
package com.talvifen.doorapp.http.service;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * The visitor pass and visitor record calls take a prebuilt okhttp RequestBody, so callers choose
 * the content type and encode the payload themselves. saveOpenDoorLog sends form fields and
 * downVisitReason sends query parameters. Those three RequestBody calls and doLoadAppList take no
 * per-call header map.
 */
public interface HttpOperateServiceRx {

    /**
     * 获取小区位置信息
     *
     * @return
     */
    @POST("ownerAuthInfo/findBuildLocation/1")
    Call<ResponseBody> getBuildLocation(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 获取通行码
     *
     * @param params
     * @param headers
     * @return
     */
    @POST("accessDevice/getPassDetailForBluetooth")
    Call<ResponseBody> getPassDetail(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);


    /**
     * 获取拜访理由数据字典
     *
     * @param maps
     * @param headers
     * @return
     */
    @GET("http://door.service.example/qpi/tsDictDetail/getListByMap")
    Call<ResponseBody> downVisitReason(@QueryMap Map<String, String> maps, @HeaderMap Map<String, String> headers);

    /**
     * 申请访客
     *
     * @return
     */
    @POST("http://door.service.example/qpi/crmVisitPass/saveCrmVisitPassForBluetooth")
    Call<ResponseBody> saveVisitPass(@Body RequestBody body);

    /**
     * 访客通行码列表
     *
     * @return
     */
    @POST("http://door.service.example/qpi/crmVisitPass/getCrmVisitPassDetailForBluetooth")
    Call<ResponseBody> getVisitPass(@Body RequestBody body);

    /**
     * 保存开门记录
     *
     * @param map
     * @param headers
     * @return
     */
    @FormUrlEncoded
    @POST("http://door.service.example/qpi/accessDevice/saveLogForNuopudun")
    Call<ResponseBody> saveOpenDoorLog(@FieldMap Map<String, String> map, @HeaderMap Map<String, String> headers);

    /**
     * 获取访客记录
     *
     * @return
     */
    @POST("http://door.service.example/qpi/crmVisitPass/getVisitors")
    Call<ResponseBody> getVisitorRecord(@Body RequestBody body);

    /**
     * 获取app应用列表
     *
     * @return
     */
    @GET("platform/app/list")
    Call<ResponseBody> doLoadAppList();

}
