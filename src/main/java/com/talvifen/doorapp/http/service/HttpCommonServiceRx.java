/*
 * Declares Retrofit endpoints for account and app-level calls: version check, login, registration,
 * SMS code, password changes, profile editing and fetch, push binding, advertisements and file
 * download. Each method returns a Call of raw ResponseBody, so callers execute or enqueue it and
 * parse the body themselves. Relative paths resolve against the base URL of the Retrofit instance
 * that creates the service, while methods with absolute URLs ignore that base and go to their own
 * host and port. Request bodies are maps serialized by that instance's converter, except the two
 * push calls, which send form fields.
 */
package com.talvifen.doorapp.http.service;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface HttpCommonServiceRx {

    /**
     * 获取当前版本信息
     *
     * @param maps key-value
     * @return
     */
    @GET("http://door.service.example:5006/version/rest/version/check")
    Call<ResponseBody> checkVersion(@QueryMap Map<String, String> maps, @HeaderMap Map<String, String> headers);

    /**
     * 登录请求
     *
     * @param params
     * @return
     */
    @POST("tboMemberInfo/loginMember")
    Call<ResponseBody> doLogin(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 注册请求
     *
     * @param params
     * @return
     */
    @POST("tboMemberInfo/registerMember")
    Call<ResponseBody> doRegister(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 发送验证码
     *
     * @param params
     * @return
     */
    @POST("ownerAuthInfo/getSmsCode")
    Call<ResponseBody> getSecurityCode(@Body Map<String, String> params);

    /**
     * 修改密码
     *
     * @param params
     * @return
     */
    @POST("tboMemberInfo/changPwd")
    Call<ResponseBody> changePassword(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 通过验证码修改密码
     *
     * @param params
     * @return
     */
    @POST("tboMemberInfo/changPwdByCode")
    Call<ResponseBody> changePasswordByCode(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 编辑修改用户信息
     *
     * @param params
     * @return
     */
    @POST("tboMemberInfo/editTboMemberInfo")
    Call<ResponseBody> editUserInfo(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 获取用户信息
     *
     * @return
     */
    @GET("platform/user/info")
    Call<ResponseBody> getUserInfo();

    /**
     * 解绑推送
     *
     * @param params
     * @param headers
     * @return
     */
    @FormUrlEncoded
    @POST("http://door.service.example:5903/MQTTProxy/redis_Redis_device.do")
    Call<ResponseBody> doUnBindPush(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 绑定推送
     *
     * @param params
     * @param headers
     * @return
     */
    @FormUrlEncoded
    @POST("http://door.service.example:5903/MQTTProxy/redis_Redis_device.do")
    Call<ResponseBody> doBindPush(@FieldMap Map<String, String> params, @HeaderMap Map<String, String> headers);


    /**
     * 获取APP广告
     *
     * @param params
     * @param headers
     * @return
     */
    @POST("gbSlideInfo/getListByMap")
    Call<ResponseBody> getAPPAdvertisement(@Body Map<String, String> params, @HeaderMap Map<String, String> headers);

    /**
     * 下载文件
     *
     * @param url
     * @return
     */
    @GET
    Call<ResponseBody> downloadFile(@Url String url);
}
