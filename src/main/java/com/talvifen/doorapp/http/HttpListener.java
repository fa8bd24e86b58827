/*
 * Base callback for HttpService requests: subclasses must handle success and error, and may
 * override the start and background hooks.
 */
package com.talvifen.doorapp.http;

/**
 * 请求回调：onStart 在主线程，onDoInBackground 在工作线程，onSuccess/onError 在主线程
 */
public abstract class HttpListener<T> {

    public void onStart() {
    }

    /**
     * 请求成功后在工作线程中处理结果，先于 onSuccess 执行
     */
    public void onDoInBackground(T result) {
    }

    public abstract void onSuccess(T result);

    public abstract void onError(EbeiErrorCode errorCode);
}
