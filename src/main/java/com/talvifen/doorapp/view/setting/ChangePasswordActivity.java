/*
 * Lets the signed-in member change their password. onCreate reads the stored user id, builds the
 * Retrofit service and registers a receiver for the exit-app broadcast. The submit button checks
 * the three fields in a fixed order and calls changePassword only when all pass. changePassword
 * shows a progress dialog and sends the member id with MD5 hashes of the old and new passwords;
 * its listener dismisses the dialog and either shows the error or, on status "200", shows success
 * and closes the screen. The receiver registered in onCreate is unregistered in onDestroy, so the
 * two calls must stay paired.
 */
package com.talvifen.doorapp.view.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class ChangePasswordActivity extends BaseActivity {
	private Context mContext;
	@BindView(R.id.etOldPassword)
	EditText etOldPassword;
	@BindView(R.id.etPassword)
	EditText etPassword;
	@BindView(R.id.etPasswordAgain)
	EditText etPasswordAgain;
	@BindView(R.id.btnSubmit)
    TextView btnSubmit;
	private CountDownTimer timer;

	private String mUserId;
    private CommonAlertDialogFragment mProgressDialog;
	private HttpCommonServiceRx CommonServiceRx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_change_password);
		ButterKnife.bind(this);
		mContext = this;
		// The user id defaults to an empty string when none is saved, and is sent as memberId.
		mUserId = SPManager.getInstance(mContext).get("userId", "");
		// Must run before any submit, because changePassword calls the service object created
		// here.
		initView();
        registerBroadCast();
	}

    @OnClick(R.id.btnSubmit)
    void onClick(View view) {
        switch (view.getId()){
            case R.id.btnSubmit:
                // Checks stop at the first failure; an empty field shows that field's own hint as
                // the message.
                if (StringUtil.isStringNullOrEmpty(etOldPassword.getText().toString())) {
                    ViewUtil.toastMsg(this,etOldPassword.getHint().toString());
                } else if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
                    ViewUtil.toastMsg(this,etPassword.getHint().toString());
                } else if (etPassword.getText().toString().length() < 6 || StringUtil.isNumberStr(etPassword.getText().toString())) {
                    ViewUtil.toastMsg(this, getString(R.string.ebei_password_not_valid));
                } else if (StringUtil.isStringNullOrEmpty(etPasswordAgain.getText().toString())) {

                    ViewUtil.toastMsg(this, etPasswordAgain.getHint().toString());
                } else if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_password_inconsitent);
                }else {
                    changePassword();
                }

                break;
        }
    }

	private void initView() {
        CommonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
    }
	
	private void changePassword() {
		// The dialog is not shown while the activity is finishing, so mProgressDialog then keeps
		// its previous value.
		if(!isFinishing()){
			mProgressDialog = ViewUtil.showProgressDialog(this);
		}
		Map<String, String> map = new HashMap<>();
		map.put("memberId", mUserId);
		// Both passwords are sent as MD5 hashes of the typed text.
		map.put("newPassword", new MD5().getMD5ofStr(etPassword.getText().toString()));
		map.put("oldPassword", new MD5().getMD5ofStr(etOldPassword.getText().toString()));
        // The headers are generated from the finished map, so every entry must be added before
        // this call.
        Call<ResponseBody> call = CommonServiceRx.changePassword(map, HttpService.generateHeaders(map));
        HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                // Falls back to the generic failure text when the error carries no message.
                String errorMessage = errorCode.getErrorMsg();
                if(StringUtil.isStringNullOrEmpty(errorMessage)){
                    errorMessage= getString(R.string.ebei_modify_password_failure);
                }
                if(!isFinishing()) ViewUtil.dismissDialog(mProgressDialog);
                ViewUtil.toastMsg(mContext, errorMessage);
            }

            @Override
            public void onSuccess(BaseModel result) {
                if(!isFinishing()) ViewUtil.dismissDialog(mProgressDialog);
                // Any status other than "200" only dismisses the dialog, with no message, and the
                // screen stays open.
                if ("200".equals(result.getStatus())) {
                    ViewUtil.toastMsg(mContext, R.string.ebei_modify_password_success);
                    finish();
                }
            }
        }, BaseModel.class, false);

	}
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Closes this screen when the exit-app action is broadcast; the filter registered
            // below admits only that action.
            if ("com.lvdu.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            }
        }
    };
    private void registerBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.lvdu.community.ACTION_EXIT_APP");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadCast in onCreate; a receiver left registered keeps a reference
        // to this finished activity.
        unregisterReceiver(mBroadcastReceiver);
    }
}
