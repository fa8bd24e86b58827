/*
 * Carries a failed request to HttpListener.onError as a numeric code, a message and an optional
 * result object. HttpService fills it with code -2 and the exception message.
 */
package com.talvifen.doorapp.http;

/**
 * 请求错误信息：-2 请求失败，-4 业务错误
 */
public class EbeiErrorCode {

    private int errorCode;
    private String errorMsg;
    private Object result;

    public EbeiErrorCode() {
    }

    public EbeiErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
