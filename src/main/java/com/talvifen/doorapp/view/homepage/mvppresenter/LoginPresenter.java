/*
 * Drives the login screen for the view it is given. autoLogin waits half a second, restores a
 * saved account from preferences and looks it up in the local database, while doLogin posts the
 * account and the MD5-processed password to the server. Both paths end in the view's loginSuccess
 * or showLoginFrame. A successful online login stores the token, marks the user logged in, saves
 * it to the database and requests door device details, which are cached in preferences as a JSON
 * string. Shared state lives in SPManager keys and in EbeiApplication's current user.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.LoginModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class LoginPresenter implements LoginContract.Presenter {
    private LoginContract.View mView;

    public LoginPresenter(LoginContract.View view) {
        mView = view;
    }

    /**
     * Main-thread handler for the delayed auto-login message; only what == 0 is acted on, and its
     * obj carries the Context that autoLogin passed in.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Context context = (Context) msg.obj;
                    String userAccount = SPManager.getInstance(EbeiApplication.getContext()).get("userAccount", "");
                    // An empty account saved under userAccount means there is nobody to restore,
                    // so the login form is shown instead.
                    if (!StringUtil.isStringNullOrEmpty(userAccount)) {
                        // Prefills the account, with an empty second argument, before the database
                        // lookup starts.
                        mView.showUserAccount(userAccount, "");
                        doAutoLogin(context, userAccount);
                    } else {
                        mView.showLoginFrame();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void autoLogin(Context context) {
        // A fresh Message is posted with a 500 ms delay, so the saved-account check runs after
        // that pause rather than inside the caller.
        Message message = new Message();
        message.what = 0;
        message.obj = context;
        mHandler.sendMessageDelayed(message, 500);
    }

    /**
     * Offline login that resolves the account from the local database on a background thread and
     * reports back on the main thread; unlike doLogin it sends no request, writes nothing to the
     * database and does not fetch door devices.
     */
    public void doAutoLogin(final Context context, String userAccount) {

        new AsyncTask<String, Void, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs after it
            // on the main thread.
            private User user;

            @Override
            protected Void doInBackground(String... params) {
                String userAccount = params[0];
                // The helper is switched to this account before the UserDao lookup that follows in
                // the same background call.
                CommonDBHelper.changeDBHelper(userAccount);
                //获取用户信息
                user = UserDao.getInstance().getUserByAccount(userAccount);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A missing row and a user with an empty account both fall back to the login form.
                if (user != null && !StringUtil.isStringNullOrEmpty(user.getUserAccount())) {
                    EbeiApplication.setUser(user);
                    SPManager.getInstance(context).put("isLoginOffline", false);
                    mView.setIsHomeShowVersionUpdateDialog(true);
                    mView.loginSuccess();
                } else {
                    mView.showLoginFrame();
                }
            }
        }.execute(userAccount);
    }

    @Override
    public void doLogin(final String userAccount, final String pwd) {
        final Context context = EbeiApplication.getContext();
        //登录先设置token=""表示未登录，之后在登录成功后在设置
        SPManager.getInstance(context).put("token", "");
        HttpCommonServiceRx CommonServiceRx = HttpService.getInstance().getRxGsonRetrofit()
                .create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<>();
        params.put("username", userAccount);
        // The password goes out only after getMD5ofStr, never as typed; the headers on the next
        // line are built from this same map, so both entries must be in place before
        // generateHeaders runs.
        params.put("password", new MD5().getMD5ofStr(pwd));
        Call<ResponseBody> call = CommonServiceRx.doLogin(params, HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(context, call, new HttpListener<LoginModel>() {

            @Override
            public void onStart() {
                mView.showProgress(context.getString(R.string.ebei_login_doing));
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                String errorMsg = errorCode.getErrorMsg();
                // An empty server error message falls back to the generic login-failure string.
                if (StringUtil.isStringNullOrEmpty(errorMsg)) {
                    errorMsg = context.getString(R.string.ebei_login_failure);
                }
                loginFail(errorMsg);
            }

            @Override
            public void onSuccess(LoginModel loginModel) {
                // Starts as the generic failure text and is replaced below only by a non-empty
                // server message.
                String msg = context.getString(R.string.ebei_login_failure);
                if (loginModel != null && loginModel.getData() != null) {
                    Object retData = loginModel.getData();
                    User user = new User();
                    // The data payload is serialized back to JSON with Gson so that User can parse
                    // it, whatever type it was read into.
                    user.initWithJson(new Gson().toJson(retData));
                    // Success needs a non-empty token; for example, data with an empty token and
                    // the message "locked" ends in loginFail("locked").
                    if (!StringUtil.isStringNullOrEmpty(user.getToken())) {
                        SPManager.getInstance(context).put("token", user.getToken());
                        SPManager.getInstance(context).put("isLoginOffline", false);
                        loginSuccess(user);
                        mView.showLoginFrame();
                        mView.dismissProgress();
                        return;
                    }
                }
                if (loginModel != null && !StringUtil.isStringNullOrEmpty(loginModel.getMessage())) {
                    msg = loginModel.getMessage();
                }
                loginFail(msg);
            }

        }, LoginModel.class, false);
    }

    /**
     * Shared failure ending: shows the message, restores the form and hides the progress
     * indicator.
     */
    private void loginFail(String errorMsg) {
        mView.showLoginResult(errorMsg);
        mView.showLoginFrame();
        mView.dismissProgress();
    }

    @Override
    public void loginSuccess(User user) {
        // Sets login status "1", makes the user current in the application and saves it before
        // requesting door devices and telling the view; doLogin calls this only after the token
        // has been stored.
        user.setLoginStatus("1");
        EbeiApplication.setUser(user);
        UserDao.getInstance().insertOrUpdate(user);
        getDoorDeviceInfo();
        mView.loginSuccess();
    }

    /**
     * Requests pass details for the member id stored under userId and caches the devices array;
     * the listener ignores the start, error and success callbacks and does all its work in
     * onDoInBackground.
     */
    public void getDoorDeviceInfo() {
        final Context mContext = EbeiApplication.getContext();
        HttpOperateServiceRx operateServiceRx = HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class);
        Map<String, String> params = new HashMap<>();
        String userId = SPManager.getInstance(mContext).get("userId", "");
        params.put("memberId", userId);
        Call<ResponseBody> call = operateServiceRx.getPassDetail(params, HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {

            private String msg;

            @Override
            public void onStart() {
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
            }

            @Override
            public void onDoInBackground(String value) {
                super.onDoInBackground(value);
                // Only status "200" with a data object holding a non-empty devices array is
                // cached; for example {"status":"200","data":{"devices":[{...}]}} stores "[{...}]"
                // under doorDevicesInfo.
                if (!StringUtil.isStringNullOrEmpty(value)) {
                    try {
                        JSONObject obj = new JSONObject(value);
                        String status = obj.optString("status");
                        if ("200".equals(status)) {
                            JSONObject data = obj.optJSONObject("data");
                            JSONArray array = data == null ? null : data.optJSONArray("devices");
                            // An empty or missing array leaves any doorDevicesInfo cached earlier
                            // unchanged.
                            if (array != null && array.length() > 0) {
                                SPManager.getInstance(mContext).put("doorDevicesInfo", array.toString());
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON is only logged, leaving the cache as it was.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(String model) {
            }

        }, String.class, false);
    }
}
