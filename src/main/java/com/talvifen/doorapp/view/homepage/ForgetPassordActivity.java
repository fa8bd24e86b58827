/*
 * Lets a user reset a password with a phone number and an SMS code. One button requests a code and
 * starts a 60 second countdown; the other checks the form and sends the number, the code and the
 * hashed new password. The timer field doubles as a lock against repeated code requests: it is
 * non-null while counting and reset to null when the count ends or the request fails. Both
 * requests show a progress dialog held in mProgressDialog and use the service built in onCreate,
 * so onCreate must run before any click.
 */
package com.talvifen.doorapp.view.homepage;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 忘记密码：通过短信验证码设置新密码
 */
public class ForgetPassordActivity extends BaseActivity {

    @BindView(R.id.view_title)
    CommonTitleBar mTitleBarView;
    @BindView(R.id.etUserName)
    EditText etUserName;
    @BindView(R.id.etSecurityCode)
    EditText etSecurityCode;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.etPasswordAgain)
    EditText etPasswordAgain;
    @BindView(R.id.btnGetSecurityCode)
    TextView btnGetSecurityCode;

    /**
     * Kept for toasts inside the HTTP callbacks, where this refers to the listener.
     */
    private Context mContext;
    private CommonAlertDialogFragment mProgressDialog;
    private HttpCommonServiceRx CommonServiceRx;
    /**
     * Non-null only while a countdown runs.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_forget_password);
        ButterKnife.bind(this);
        mContext = this;
        mTitleBarView.setTitle(getString(R.string.ebei_forget_password_title));
        // Built once here; both request methods depend on it.
        CommonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
    }

    @OnClick({R.id.btnGetSecurityCode, R.id.btnSubmit})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGetSecurityCode:
                // While a countdown runs, taps on this button do nothing.
                if (timer == null) {
                    if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                        ViewUtil.toastMsg(this, etUserName.getHint().toString());
                        return;
                    }
                    // 倒计时60s
                    btnGetSecurityCode.setText("60(s)");
                    timer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Integer division truncates, so 59,400 ms left shows "59(s)".
                            btnGetSecurityCode.setText(millisUntilFinished / 1000 + "(s)");
                        }

                        @Override
                        public void onFinish() {
                            btnGetSecurityCode.setText("获取验证码");
                            // Clearing the field lets the next tap request a new code.
                            timer = null;
                        }
                    }.start();
                    // The countdown starts before the request is sent, so onError has to undo it.
                    getSecurityCode();
                }
                break;
            case R.id.btnSubmit:
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, etUserName.getHint().toString());
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etSecurityCode.getText().toString())) {
                    ViewUtil.toastMsg(this, etSecurityCode.getHint().toString());
                    return;
                }
                String newPassword = etPassword.getText().toString();
                // An empty field shows its hint. Otherwise a password under 6 characters, or one
                // that StringUtil.isNumberStr accepts, is rejected, so "12345" fails on length.
                if (StringUtil.isStringNullOrEmpty(newPassword)) {
                    ViewUtil.toastMsg(this, etPassword.getHint().toString());
                    return;
                } else if (newPassword.length() < 6 || StringUtil.isNumberStr(newPassword)) {
                    ViewUtil.toastMsg(this, getString(R.string.ebei_password_not_valid));
                    return;
                }
                // The repeat must be non-empty and exactly equal to the first entry, compared as
                // typed.
                if (StringUtil.isStringNullOrEmpty(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, etPasswordAgain.getHint().toString());
                    return;
                } else if (!newPassword.equals(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_password_inconsitent);
                    return;
                }
                // Reached only after the checks pass in order: phone, code, password, password
                // rules, repeat.
                changePassword();
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getSecurityCode() {
        // Skips showing a dialog on an activity that is closing.
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(this);
        }
        Map<String, String> map = new HashMap<String, String>();
        // The code request sends the phone number under the key mobiles, while the reset request
        // uses phoneNumber.
        map.put("mobiles", etUserName.getText().toString());
        Call<ResponseBody> call = CommonServiceRx.getSecurityCode(map);
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

            @Override
            public void onError(EbeiErrorCode errorCode) {
                String errorMsg = errorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    // Falls back to a fixed message when the error carries none.
                    errorMsg = "发送失败";
                }
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                ViewUtil.toastMsg(mContext, errorMsg);
                // Stops the countdown and restores the label, so the user can ask again without
                // waiting the full 60 seconds.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    btnGetSecurityCode.setText("获取验证码");
                }
            }

            @Override
            public void onSuccess(BaseModel result) {
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                // Only status "200" gets a confirmation; any other status just closes the dialog
                // and leaves the countdown running.
                if ("200".equals(result.getStatus())) {
                    ViewUtil.toastMsg(mContext, "发送成功");
                }
            }
        }, BaseModel.class, false);
    }

    /**
     * 通过验证码修改密码
     */
    private void changePassword() {
        if (!isFinishing()) {
            mProgressDialog = ViewUtil.showProgressDialog(this);
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("phoneNumber", etUserName.getText().toString());
        map.put("code", etSecurityCode.getText().toString());
        // Only the digest from MD5.getMD5ofStr is sent, not the typed password.
        map.put("newPassword", new MD5().getMD5ofStr(etPassword.getText().toString()));
        // Headers are generated from the same field map that forms the request.
        Call<ResponseBody> call = CommonServiceRx.changePasswordByCode(map, HttpService.generateHeaders(map));
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

            @Override
            public void onError(EbeiErrorCode errorCode) {
                String errorMsg = errorCode.getErrorMsg();
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    errorMsg = getString(R.string.ebei_modify_password_failure);
                }
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                ViewUtil.toastMsg(mContext, errorMsg);
            }

            @Override
            public void onSuccess(BaseModel result) {
                if (!isFinishing()) {
                    ViewUtil.dismissDialog(mProgressDialog);
                }
                // Success closes the screen. Other statuses show the server's message if there is
                // one, otherwise the local failure string.
                if ("200".equals(result.getStatus())) {
                    ViewUtil.toastMsg(mContext, R.string.ebei_modify_password_success);
                    finish();
                } else if (!StringUtil.isStringNullOrEmpty(result.getMessage())) {
                    ViewUtil.toastMsg(mContext, result.getMessage());
                } else {
                    ViewUtil.toastMsg(mContext, R.string.ebei_modify_password_failure);
                }
            }
        }, BaseModel.class, false);
    }
}
