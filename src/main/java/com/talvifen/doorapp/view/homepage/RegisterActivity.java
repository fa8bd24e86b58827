/*
 * Registers an account from a phone number and a one-time code, as the first step before profile
 * completion. Tapping the code button starts a 60-second countdown held in `timer` and requests a
 * code; while the countdown runs, further taps are ignored, and a failed request cancels it.
 * Submitting checks the inputs and posts the phone and code. The reply's member, token and owner
 * list are built into a `User`, and `loginSuccess` stores that user and hands it on to
 * `UserInfoCompleteActivity`. An exit broadcast, registered in `onCreate` and unregistered in
 * `onDestroy`, closes the screen.
 */
package com.talvifen.doorapp.view.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.bean.Owner;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.BaseModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/***
 * 注册界面
 *
 */
public class RegisterActivity extends BaseActivity {

	@BindView(R.id.etUserName)
	EditText etUserName;
	@BindView(R.id.etSecurityCode)
	EditText etSecurityCode;
	@BindView(R.id.ckProtocol)
	CheckBox ckProtocol;
	@BindView(R.id.btnGetSecurityCode)
	TextView btnGetSecurityCode;
	@BindView(R.id.btnSubmit)
	TextView btnSubmit;

	/**
	 * Held so the anonymous HTTP callbacks can toast and reach `SPManager` without qualifying
	 * `this`.
	 */
	private Context mContext;
	/**
	 * Set before each request and dismissed in both callbacks; a later request overwrites the
	 * reference.
	 */
	private CommonAlertDialogFragment mProgressDialog;
	/**
	 * Built once in `initView`, which `onCreate` runs before any click can reach `getSecurityCode`
	 * or `doRegister`.
	 */
	private HttpCommonServiceRx CommonServiceRx;
	/**
	 * Non-null only while a countdown is running; it is the guard that blocks repeated code
	 * requests.
	 */
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_register);
		ButterKnife.bind(this);
		mContext = this;
		initView();
		// The receiver is registered here and unregistered in `onDestroy`, so the two calls stay
		// paired over the activity's life.
		registerBroadCast();
	}

	@OnClick({R.id.btnSubmit, R.id.btnGetSecurityCode, R.id.tvProtocol})
	void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSubmit:
				// Checks run in order: phone, code, then agreement. The first failure shows the
				// field's hint as the message and stops.
				if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
					ViewUtil.toastMsg(this, etUserName.getHint().toString());
					return;
				}
				if (StringUtil.isStringNullOrEmpty(etSecurityCode.getText().toString())) {
					ViewUtil.toastMsg(this, etSecurityCode.getHint().toString());
					return;
				}
				if (!ckProtocol.isChecked()) {
					ViewUtil.toastMsg(this,R.string.ebei_register_protocol);
					return;
				}
				doRegister();
				break;
			case R.id.btnGetSecurityCode:
				// A tap during a running countdown falls through to `break` and sends nothing.
				if (timer == null) {
					if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
						ViewUtil.toastMsg(this, etUserName.getHint().toString());
						return;
					}
					// 倒计时60s
					btnGetSecurityCode.setText("60(s)");
					// The timer ticks every 1000 ms for 60000 ms, and the label shows whole
					// seconds left; for example, 42500 ms / 1000 gives "42(s)".
					timer = new CountDownTimer(60000, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							btnGetSecurityCode.setText(millisUntilFinished / 1000 + "(s)");
						}
						@Override
						public void onFinish() {
							btnGetSecurityCode.setText("获取验证码");
							// Clearing the field lets the next tap start a new countdown.
							timer = null;
						}
					}.start();
					// The countdown starts before the request, so `onError` always has a timer to
					// cancel.
					getSecurityCode();
				}
				break;
			case R.id.tvProtocol:
				String url = "https://app.example/protocol.html";
				Intent intent = new Intent(this, CordovaBaseActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	private void initView() {

		CommonServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
	}

	/***
	 * 获取验证码
	 */
	private void getSecurityCode() {
		// No dialog is shown once the activity is closing; the later dismiss calls are guarded the
		// same way.
		if (!isFinishing()) {
			mProgressDialog = ViewUtil.showProgressDialog(this);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("mobiles", etUserName.getText().toString());
		Call<ResponseBody> call = CommonServiceRx.getSecurityCode(map);
		HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

			@Override
			public void onStart() {}
			@Override
			public void onError(EbeiErrorCode errorCode) {
				String errorMsg = errorCode.getErrorMsg();
				if (StringUtil.isStringNullOrEmpty(errorMsg)) {
					errorMsg = "发送失败";
				}
				if (!isFinishing()) {
					ViewUtil.dismissDialog(mProgressDialog);
				}
				ViewUtil.toastMsg(mContext, errorMsg);
				// On failure the countdown stops and the label resets, so the user can ask again
				// at once.
				if(timer != null){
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
				// Any other status gets no toast, but the dialog has already been dismissed.
				if ("200".equals(result.getStatus())) {
					ViewUtil.toastMsg(mContext, "发送成功");
				}
			}
		}, BaseModel.class, false);
	}

	/***
	 * 注册
	 */
	private void doRegister() {
		if (!isFinishing()) {
			mProgressDialog = ViewUtil.showProgressDialog(this);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("phoneNumber", etUserName.getText().toString());
		map.put("code", etSecurityCode.getText().toString());
		// Headers are generated from the same map that is sent as the body.
		Call<ResponseBody> call = CommonServiceRx.doRegister(map, HttpService.generateHeaders(map));
		HttpService.getInstance().executeHttp(this, call, new HttpListener<BaseModel>() {

			@Override
			public void onStart() {}
			@Override
			public void onError(EbeiErrorCode errorCode) {
				String errorMsg = errorCode.getErrorMsg();
				if (StringUtil.isStringNullOrEmpty(errorMsg)) {
					errorMsg = getString(R.string.ebei_register_failure);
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
				// This failure text is the fallback. A null result, a status other than "200",
				// null data, an empty token, or any parse exception all reach the final toast.
				String msg = getString(R.string.ebei_register_failure);
				if (result != null && "200".equals(result.getStatus())) {
					Object retData = result.getData();
					if (retData != null) {
						try {
							User user = new User();
							// The data is turned back into JSON text so that `org.json` can read
							// the "member", "token" and "owner" fields.
							String data = new Gson().toJson(retData);
							JSONObject jsonObject = new JSONObject(data);
							user.initWithJson(jsonObject.optString("member"));
							user.setToken(jsonObject.optString("token"));
							// Only a non-empty token counts as registered; it is stored with
							// `isLoginOffline` set to false.
							if (!StringUtil.isStringNullOrEmpty(user.getToken())) {
								SPManager.getInstance(mContext).put("token", user.getToken());
								SPManager.getInstance(mContext).put("isLoginOffline", false);
								List<Owner> ownerList = new ArrayList<>();
								JSONArray ownerArray = jsonObject.optJSONArray("owner");
								if(ownerArray != null){
									// Each owner entry is parsed on its own, and null results are
									// skipped. A missing array leaves an empty list, which later
									// decides `isAssociation` on the next screen.
									for(int i=0; i<ownerArray.length(); i++){
										String ownerStr = ownerArray.optString(i);
										Owner owner = new Gson().fromJson(ownerStr, Owner.class);
										if(owner != null){
											ownerList.add(owner);
										}
									}
								}
								user.setOwnerInfos(ownerList);
								// Success is told only once the returned user is read.
								ViewUtil.toastMsg(mContext, R.string.ebei_register_success);
								loginSuccess(user);
								return;
							}
						} catch (Exception e) {
						}
					}
				}
				ViewUtil.toastMsg(mContext, msg);
			}
		}, BaseModel.class, false);
	}

	/**
	 * 保存用户信息并进入完善资料界面
	 * @param user
	 */
	public void loginSuccess(User user) {
		// 登录成功后的操作
		user.setLoginStatus("1");
		// The user is set app-wide and saved with login status "1" before navigation, so the next
		// screen starts from persisted state.
		EbeiApplication.setUser(user);
		// 保存用户信息
		UserDao.getInstance().insertOrUpdate(user);
		Intent intent = new Intent(mContext, UserInfoCompleteActivity.class);
		// This is the Serializable extra that `UserInfoCompleteActivity` reads back under the key
		// "user".
		intent.putExtra("user", user);
		startActivity(intent);
		// `RESULT_OK` tells the caller that registration finished before this screen closes.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Closes this screen when the app-wide exit action is broadcast.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lvdu.community.ACTION_EXIT_APP".equals(action)) {
				RegisterActivity.this.finish();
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
		super.onDestroy();
		// 取消广播
		unregisterReceiver(mBroadcastReceiver);
		// Stops any running countdown so `onTick` no longer updates the button after destruction.
		if (timer != null) {
			timer.cancel();
		}
	}
}
