/*
 * Generic response body exposed only through getters: a status, a message and two untyped
 * payloads, data and retData, that callers must cast themselves.
 */
package com.talvifen.doorapp.http.model;

/**
 * 通用返回结果
 */
public class BaseModel {

    private String status;
    private String message;
    private Object data;
    private Object retData;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public Object getRetData() {
        return retData;
    }
}
