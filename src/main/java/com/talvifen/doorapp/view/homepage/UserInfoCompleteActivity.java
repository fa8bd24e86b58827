/*
 * Completes the profile of an account that has just registered. `onCreate` reads a member id from
 * `SPManager` and takes the `User` passed as the "user" extra. Submitting validates full name,
 * nickname and password, then posts them, with the password MD5-hashed and `isAssociation` set
 * when the user has owner records. When the reply's status is "200", the bundled web page opens in
 * `CordovaBaseActivity` and this screen closes. An exit broadcast, registered in `onCreate` and
 * unregistered in `onDestroy`, finishes it too.
 */
package com.talvifen.doorapp.view.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.bean.Owner;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/***
 * 用户完善资料界面
 *
 */
public class UserInfoCompleteActivity extends BaseActivity {

	@BindView(R.id.etNickName)
	EditText etNickName;
	@BindView(R.id.etFullName)
	EditText etFullName;
	@BindView(R.id.etPassword)
	EditText etPassword;
	@BindView(R.id.etPasswordAgain)
	EditText etPasswordAgain;
	@BindView(R.id.btnSubmit)
	TextView btnSubmit;

	private Context mContext;
	private CommonAlertDialogFragment mProgressDialog;
	/**
	 * Read under the key "userId" with "" as the default, and sent as "memberId".
	 */
	private String mUserId;
	/**
	 * Taken from the intent in `onCreate`; only its owner list is used, in `completeUserInfo`.
	 */
	private User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_userinfo_complete);
		ButterKnife.bind(this);
		mContext = this;
		mUserId = SPManager.getInstance(mContext).get("userId", "");
		Intent intent = getIntent();
		if (intent != null) {
			mUser = (User) intent.getSerializableExtra("user");
		}
		initView();
		registerBroadCast();
	}

	@OnClick(R.id.btnSubmit)
	void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSubmit:
				// Checks run in order: full name, nickname, password, repeated password. The first
				// failure shows that field's hint, or a rule message, and stops.
				if (StringUtil.isStringNullOrEmpty(etFullName.getText().toString())) {
					ViewUtil.toastMsg(this, etFullName.getHint().toString());
					return;
				}
				if (StringUtil.isStringNullOrEmpty(etNickName.getText().toString())) {
					ViewUtil.toastMsg(this, etNickName.getHint().toString());
					return;
				}
				String newPassword = etPassword.getText().toString();
				if (StringUtil.isStringNullOrEmpty(newPassword)) {
					ViewUtil.toastMsg(this, etPassword.getHint().toString());
					return;
				}else {
					// Passwords shorter than 6 characters, or those `StringUtil.isNumberStr`
					// accepts, are refused; for example, "abc12" fails on length alone.
					if (newPassword.length() < 6 || StringUtil.isNumberStr(newPassword)){
						ViewUtil.toastMsg(this, getString(R.string.ebei_password_not_valid));
						return;
					}
				}
				if (StringUtil.isStringNullOrEmpty(etPasswordAgain.getText().toString())) {
					ViewUtil.toastMsg(this, etPasswordAgain.getHint().toString());
					return;
				}else {
					// The two entries must match exactly, character for character, before anything
					// is sent.
					if (!etPassword.getText().toString().equals(etPasswordAgain.getText().toString())){
						ViewUtil.toastMsg(this, R.string.ebei_password_inconsitent);
						return;
					}
				}
				completeUserInfo();
				break;
			default:
				break;
		}
	}

	private void initView() {
	}

	/**
	 * 完善用户信息
	 */
	private void completeUserInfo() {
		if (!isFinishing()) {
			mProgressDialog = ViewUtil.showProgressDialog(this);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("memberId", mUserId);
		map.put("nickname", etNickName.getText().toString());
		// Only the MD5 result of the password goes into the map; the typed text is never sent.
		map.put("password", new MD5().getMD5ofStr(etPassword.getText().toString()));
		map.put("fullName", etFullName.getText().toString());
		List<Owner> ownerList = mUser.getOwnerInfos();
		// "isAssociation" is "1" when the user has at least one owner record; otherwise the key is
		// left out.
		if(ownerList != null && ownerList.size() > 0){
			//老业主
			map.put("isAssociation", "1");
		}
		// A fresh service is created on every submit rather than kept in a field.
		HttpCommonServiceRx CommonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
		Call<ResponseBody> call = CommonServiceRx.editUserInfo(map, HttpService.generateHeaders(map));
		HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

			@Override
			public void onStart() {}
			@Override
			public void onError(EbeiErrorCode errorCode) {
				String errorMsg = errorCode.getErrorMsg();
				if (StringUtil.isStringNullOrEmpty(errorMsg)) {
					errorMsg = getString(R.string.ebei_operate_failure);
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
				// On success the bundled asset page opens and this screen finishes. Otherwise the
				// server's message is shown, or a generic failure text when that message is empty.
				if ("200".equals(result.getStatus())) {
					ViewUtil.toastMsg(mContext, R.string.ebei_operate_success);
					String url = "file:///android_asset/www/dist/index.html";
					Intent intent = new Intent(mContext, CordovaBaseActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
					finish();
				} else {
					ViewUtil.toastMsg(mContext, StringUtil.isStringNullOrEmpty(result.getMessage()) ? getString(R.string.ebei_operate_failure) : result.getMessage());
				}
			}
		}, BaseModel.class, false);
	}

	/**
	 * Finishes this screen on the same exit action that `RegisterActivity` listens for.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lvdu.community.ACTION_EXIT_APP".equals(action)) {
				UserInfoCompleteActivity.this.finish();
			}
		}
	};

	/**
	 * 注冊廣播接收者
	 */
	private void registerBroadCast() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.lvdu.community.ACTION_EXIT_APP");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in `onCreate`.
		super.onDestroy();
		// 取消广播
		unregisterReceiver(mBroadcastReceiver);
	}
}
