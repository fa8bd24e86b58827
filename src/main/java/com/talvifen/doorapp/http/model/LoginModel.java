/*
 * Login response body with only a message and an untyped data payload; unlike BaseModel it carries
 * no status field.
 */
package com.talvifen.doorapp.http.model;

/**
 * 登录返回结果，data 为会员信息和 token
 */
public class LoginModel {

    private String message;
    private Object data;

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
