/*
 * Wraps an RxJava subscriber so callers get one result callback and one error callback, while
 * loading dialogs and toasts run on the main thread. Each lifecycle callback only posts numbered
 * messages to a main-looper Handler, which shows or dismisses the dialog and turns failures into
 * EbeiErrorCode values for onError(EbeiErrorCode). onNext checks the BaseModel status and keeps
 * the accepted value in a field, and onCompleted hands that value to onLoadData after queuing the
 * dismiss. Subclasses override onLoadData and onError(EbeiErrorCode), which do nothing here.
 */
package com.talvifen.doorapp.http.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * 使用rx的请求封装类
 */
public class BaseSubscriber<T> extends Subscriber<T> {

    private Context mContext;
    /**
     * Set only when the context is an Activity; while it is null the handler never shows a
     * progress dialog.
     */
    private Activity mActivity;
    /**
     * Lets the show step skip the dialog while the activity reports that it is paused.
     */
    private BaseActivity mBaseActivity;
    /**
     * Last value accepted by onNext and delivered by onCompleted; null or non-200 items leave it
     * unchanged, so a later completion can reuse an earlier value.
     */
    private T t;

    /**
     * Gates both the progress dialog and the toasts; the error callbacks still fire when it is
     * false.
     */
    public boolean isProgressDialogVisible = true;

    public BaseSubscriber(Context context) {
        this.mContext = context;
        if (context instanceof Activity) {
            this.mActivity = (Activity) context;
            if (mActivity instanceof BaseActivity) {
                mBaseActivity = (BaseActivity) mActivity;
            }
        }
    }

    public void setIsProgressDialogVisible(boolean isProgressDialogVisible) {
        this.isProgressDialogVisible = isProgressDialogVisible;
    }

    /**
     * Holds the dialog from the last show message so that the dismiss message can close it; it is
     * set to null when the activity was paused at show time.
     */
    private CommonAlertDialogFragment mProgressDialog;
    // what: -1 load failure, -2 error message, -3 business error, 0 show dialog, 1 dismiss dialog
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so dialog and toast calls happen on the UI thread whatever
            // thread the Rx callbacks use; messages are handled in the order sent, so the show
            // queued in onStart comes before any dismiss.
            switch (msg.what) {
                case -1: {
                    if (isProgressDialogVisible) {
                        ViewUtil.toastMsg(mContext, R.string.ebei_network_load_failure);
                    }
                    // The generic failure reaches subclasses as an error code built with -2.
                    onError(new EbeiErrorCode(-2));
                }
                break;
                case -2: {
                    if (isProgressDialogVisible) {
                        ViewUtil.toastMsg(mContext, msg.obj.toString());
                    }
                    // Carries the displayed text with no explicit code, so subclasses can read the
                    // message.
                    EbeiErrorCode ebeiErrorCode = new EbeiErrorCode();
                    ebeiErrorCode.setErrorMsg(msg.obj.toString());
                    onError(ebeiErrorCode);
                }
                break;
                case 0: {
                    // No dialog is shown for a finishing activity or for a non-Activity context.
                    if (isProgressDialogVisible && mActivity != null && !mActivity.isFinishing()) {
                        if (mBaseActivity != null && mBaseActivity.isOnPause()) {
                            mProgressDialog = null;
                        } else {
                            mProgressDialog = ViewUtil.showProgressDialog(mContext, -1, R.string.ebei_loading);
                        }
                    }
                }
                break;
                case 1: {
                    if (isProgressDialogVisible) {
                        ViewUtil.dismissDialog(mProgressDialog);
                    }
                }
                break;
                case -3: {
                    // A non-200 BaseModel without a message arrives here, and the whole model goes
                    // to subclasses through setResult under code -4.
                    EbeiErrorCode errorCode = new EbeiErrorCode(-4);
                    errorCode.setResult(msg.obj);
                    onError(errorCode);
                }
                break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Only queues the show request; the dialog appears when the main looper handles it, not
        // inside this call.
        mHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCompleted() {
        // The dismiss is queued before onLoadData runs, so the dialog closes after this callback
        // returns to the looper.
        mHandler.sendEmptyMessage(1);
        if (t != null) {
            onLoadData(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        // With no network the cause is not inspected: the disconnect toast and error are queued
        // first, then the dismiss.
        if (!CommonUtil.isNetworkAvailable(mContext)) {
            Message message = Message.obtain();
            message.what = -2;
            message.obj = mContext.getString(R.string.ebei_network_disconnect);
            mHandler.sendMessage(message);
            mHandler.sendEmptyMessage(1);
        } else {
            try {
                String error = e.getMessage();
                // A message such as {"ErrorCode":"401","ErrorMsg":"x"} becomes an error code 401
                // with message x, passed directly to the typed onError on the calling thread; a
                // non-numeric ErrorCode throws inside Integer.valueOf and falls through to the
                // generic failure.
                if (!StringUtil.isStringNullOrEmpty(error) && error.contains("ErrorCode")) {
                    JSONObject jsonObject = new JSONObject(error);
                    EbeiErrorCode ebeiErrorCode = new EbeiErrorCode();
                    ebeiErrorCode.setErrorCode(Integer.valueOf(jsonObject.optString("ErrorCode")));
                    ebeiErrorCode.setErrorMsg(jsonObject.optString("ErrorMsg"));
                    mHandler.sendEmptyMessage(1);
                    onError(ebeiErrorCode);
                    return;
                }
            } catch (Exception exception) {
                // not a parsable error body; fall back to the generic failure
            }
            // Generic failure: the handler shows a toast and sends error code -2, then dismisses
            // the dialog.
            mHandler.sendEmptyMessage(-1);
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onNext(T t) {
        // A null item counts as a load failure, but completion can still follow and call
        // onLoadData if an earlier item was stored.
        if (null == t) {
            mHandler.sendEmptyMessage(-1);
        } else {
            if (t instanceof BaseModel) {
                BaseModel baseModel = (BaseModel) t;
                // Only BaseModel items are status-checked; the status is compared with the string
                // "200", so any other text, including null, is a business failure and the item is
                // not stored.
                if (!"200".equals(baseModel.getStatus())) {
                    // A non-empty server message is toasted and forwarded as error text; otherwise
                    // the model itself is forwarded through the -3 message.
                    if (!StringUtil.isStringNullOrEmpty(baseModel.getMessage())) {
                        Message message = Message.obtain();
                        message.what = -2;
                        message.obj = baseModel.getMessage();
                        mHandler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = -3;
                        if (!StringUtil.isStringNullOrEmpty(baseModel.getMessage())) {
                            message.obj = baseModel.getMessage();
                        } else {
                            message.obj = t;
                        }
                        mHandler.sendMessage(message);
                    }
                    return;
                }
            }
            // Items that are not BaseModel are accepted without any checks.
            this.t = t;
        }
    }

    /**
     * Called once from onCompleted with the stored item, and not called at all when no item was
     * accepted.
     */
    public void onLoadData(T t) {

    }

    /**
     * Receives every failure built above; most arrive on the main thread from the handler, while
     * the parsed-JSON case arrives directly on the thread that called onError(Throwable).
     */
    public void onError(EbeiErrorCode e) {

    }

}
