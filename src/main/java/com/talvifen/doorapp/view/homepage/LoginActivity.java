/*
 * Runs the login screen: a two-second welcome splash, an optional five-second startup ad read from
 * a local cache, manual or automatic login through an injected presenter, and the move to a
 * Cordova-hosted home page. onCreate calls initView, which picks one of three paths: a
 * forced-logout dialog, the login frame, or presenter.autoLogin. When the screen is opened from
 * the launcher, initView also schedules welcomeRunnable. The shared flags isWelcomeFinish,
 * isLoadAdvertisement and isLoginSuccess decide who navigates. loginSuccess leaves only when the
 * splash and the ad phase are both over; otherwise welcomeRunnable calls it again later. The
 * version check waits until both the login-frame path and the permission result have arrived.
 */
package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;
import com.talvifen.doorapp.view.homepage.mvpview.DaggerLoginComponent;
import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Acts as LoginContract.View, so the presenter moves the screen forward through showProgress,
 * loginSuccess, showLoginFrame and showUserAccount.
 */
public class LoginActivity extends BaseActivity implements LoginContract.View {

    @BindView(R.id.etUserName)
    EditText etUserName;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.btnLogin)
    TextView btnLogin;
    @BindView(R.id.loginFrame)
    LinearLayout loginFrame;
    @BindView(R.id.advertisementImage)
    ImageView mAdvertisementImage;
    @BindView(R.id.timeCountText)
    TextView mTimeCountText;
    @BindView(R.id.advertisementView)
    View mAdvertisementView;
    @BindView(R.id.welcomeView)
    View welcomeView;
    @Inject
    LoginContract.Presenter presenter;

    /**
     * Sent to the home page as an extra. welcomeRunnable sets it true after a login succeeds and
     * false when the login frame shows, and the presenter can override it.
     */
    private boolean isHomeShowVersionDialog = false;
    /**
     * Set once the splash time is over, or at once for starts that are not from the launcher.
     * Until then loginSuccess and showLoginFrame change no views.
     */
    private boolean isWelcomeFinish = false;
    private boolean isViewInitFinish = false;
    /**
     * Written by loginSuccess and showLoginFrame. welcomeRunnable reads it to choose between going
     * home and showing the login frame.
     */
    private boolean isLoginSuccess = false;
    /**
     * Marks that the login-frame path has been reached, so onPermissionResult knows to run the
     * version check.
     */
    private boolean isNeedCheckVersion = false;
    private boolean isGranted = false;
    private boolean isLogout;
    /**
     * Intent action read in initView. ACTION_MAIN means a launcher start, which enables the
     * splash, the cached ad and the ad refresh.
     */
    private String mAction;

    /**
     * Non-null while the ad countdown runs. Skip and ad-tap clicks cancel it so onFinish cannot
     * post welcomeRunnable a second time.
     */
    private CountDownTimer timer;
    /**
     * Becomes true once the ad phase is over or not needed. While it is false, welcomeRunnable
     * loads an ad instead of going on.
     */
    private boolean isLoadAdvertisement;
    /**
     * Makes loginSuccess open the commodity detail page on top of the home page and skip the
     * success toast.
     */
    private boolean isAdvertisementClick;
    /**
     * Ad item id, loaded from preferences or from the web response, and appended to the detail
     * page URL.
     */
    private String gmId;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_login);
        ButterKnife.bind(this);
        // The presenter must be injected before initView, because initView may call
        // presenter.autoLogin at once.
        DaggerLoginComponent.builder()
                .loginPresenterModule(new LoginPresenterModule(this))
                .build().inject(this);

        mContext = this;

        // 判断网络连接情况
        if (!CommonUtil.isNetworkAvailable(this)) {
            ViewUtil.toastMsg(this, R.string.ebei_network_disconnect);
        }

        EbeiApplication.removeAllDialog();

        Intent intent = getIntent();
        if (intent != null) {
            // When the caller passes isLogout=true, initView shows the login frame instead of
            // logging in automatically. The default is false.
            isLogout = intent.getBooleanExtra("isLogout", false);
        }
        /**
         * 初始化页面
         */
        initView();
        // Registered here and unregistered in onDestroy.
        registerBroadCast();


    }

    @OnClick(value = {R.id.btnLogin, R.id.tvForgetPassword, R.id.tvRegister, R.id.advertisementImage, R.id.timeCountText})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin:
                // The username is checked first, so only one toast shows when both fields are
                // empty.
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_login_account_null);
                } else if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_login_password_null);
                } else {
                    String mPassword = etPassword.getText().toString();
                    presenter.doLogin(etUserName.getText().toString(), mPassword);
                }
                break;
            case R.id.tvForgetPassword:
                Intent intent = new Intent(this, ForgetPassordActivity.class);
                // Request code 2 is not handled in onActivityResult; only code 1 from registration
                // closes this screen.
                startActivityForResult(intent, 2);
                break;
            case R.id.tvRegister:
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                startActivityForResult(registerIntent, 1);
                break;
            case R.id.advertisementImage:
                // The countdown is cancelled so its onFinish does not post welcomeRunnable again.
                // The posted runnable then goes home or shows login, and the detail page opens
                // because isAdvertisementClick is set.
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
                isLoadAdvertisement = true;
                isAdvertisementClick = true;
                mHandler.post(welcomeRunnable);
                break;
            // Skip works like an ad tap but leaves isAdvertisementClick false, so only the home
            // page opens.
            case R.id.timeCountText:
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
                isLoadAdvertisement = true;
                mHandler.post(welcomeRunnable);
                break;
        }
    }

    private Handler mHandler = new Handler();
    private Runnable welcomeRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted after the 2000 ms splash, when the ad countdown ends or is skipped, and from
            // loadAdvertisement on non-launcher starts.
            isWelcomeFinish = true;
            // 初始时,加载广告
            if (!isLoadAdvertisement) {
                // On the first run the ad phase has not started. loadAdvertisement either shows
                // the cached ad or sets isLoadAdvertisement and posts this runnable again.
                loadAdvertisement();
            } else if (isLoginSuccess) {
                if (Intent.ACTION_MAIN.equals(mAction) && CommonUtil.isNetworkAvailable(mContext)) {
                    // 自动登录时,从网上获取广告
                    loadAdvertisementFromWeb();
                }
                // 在主页面检查版本
                isHomeShowVersionDialog = true;
                // loginSuccess now finds both isWelcomeFinish and isLoadAdvertisement true, so it
                // navigates.
                loginSuccess();

            } else {
                // Taken when autoLogin failed or a logged-out start already called showLoginFrame.
                // That call set isLoadAdvertisement, so no ad is shown. This second call is what
                // makes the frame visible.
                showLoginFrame();
                isHomeShowVersionDialog = false;
                // 权限请求未完成时不能检查更新,用一个标志记录,待权限结果返回后再检查
                isNeedCheckVersion = true;
                // 权限已授予时直接检查更新
                if (isGranted) {
                    checkVersion();
                }
            }
        }
    };

    private void initView() {
        // Both preferences default to true, so with nothing stored the login frame shows and no
        // dialog appears.
        boolean isLoginOffline = SPManager.getInstance(this).get("isLoginOffline", true);
        boolean isLoginOfflineRemind = SPManager.getInstance(this).get("isLoginOfflineRemind", true);
        // 被别人挤掉
        if (!isLoginOfflineRemind) {
            // 将FLAG置true，说明已经提醒过
            SPManager.getInstance(this).put("isLoginOfflineRemind", true);
            // A false remind flag means a pending notice that another client took over the
            // session. The flag is reset first so the notice shows only once.
            Context context = this;
            CommonAlertDialogFragment dialog = ViewUtil.getAlertDialog(context, "", context.getString(R.string.login_with_another_client), new CommonAlertDialogFragment.OnBtnClickListener() {
                        @Override
                        public void onClick(View v, CommonAlertDialogFragment dialog) {
                            ViewUtil.dismissDialog(dialog);
                            PublicUtil.doLogout(context);
                        }
                    },
                    null, "", "");
            // With only a confirm button, the user can leave the dialog only through
            // PublicUtil.doLogout.
            dialog.setCancelButtonVisible(false);
            ViewUtil.showCommonDialog(context, dialog);
            // The frame is shown at once here, without waiting for the splash.
            loginFrame.setVisibility(View.VISIBLE);
        } else if (isLogout || isLoginOffline) {
            // 已退出或离线登录时,显示登录框
            String userAccount = SPManager.getInstance(EbeiApplication.getTopActivity()).get("userAccount", "");
            // Only the stored account is prefilled; showUserAccount ignores the password argument.
            showUserAccount(userAccount, "");
            showLoginFrame();
        } else {
            // 自动登录
            loginFrame.setVisibility(View.GONE);
            // The result comes back through loginSuccess or showLoginFrame, and it may arrive
            // before the splash ends.
            presenter.autoLogin(this);
        }
        Intent intent = getIntent();
        if (intent != null) {
            mAction = intent.getAction();
        }
        // For example, a launcher start runs welcomeRunnable 2000 ms later. Any other action hides
        // the splash and marks it finished, so presenter callbacks act straight away.
        if (Intent.ACTION_MAIN.equals(mAction)) {
            // 只在从应用图标进入时欢迎才显示2S
            mHandler.postDelayed(welcomeRunnable, 2000);
        } else {
            // 非从应用图标进入,无需显示欢迎页面
            isWelcomeFinish = true;
            welcomeView.setVisibility(View.GONE);
        }
    }

    private void checkVersion() {
        // 从登录页面校验版本
        PublicUtil.checkVersionOnce(this);
    }

    @Override
    public void onPermissionResult(boolean isGranted) {
        // The flag is stored so a later welcomeRunnable can check the version at once if
        // permission was granted.
        super.onPermissionResult(isGranted);
        this.isGranted = isGranted;
        // 需要检查版本时,在权限结果返回后检查
        if (isNeedCheckVersion) {
            checkVersion();
        }
    }

    private CommonAlertDialogFragment mProgressDialog;

    @Override
    public void showProgress(String message) {
        // The message argument is not used. Only the latest dialog is kept for dismissProgress to
        // close.
        mProgressDialog = ViewUtil.showProgressDialog(this);
    }

    @Override
    public void dismissProgress() {
        ViewUtil.dismissDialog(mProgressDialog);
    }


    @Override
    public void showLoginResult(String resultMessage) {
        // Null or empty messages are dropped, so the presenter can call this without checking.
        if (!StringUtil.isStringNullOrEmpty(resultMessage)) {
            ViewUtil.toastMsg(this, resultMessage);
        }
    }

    @Override
    public void loginSuccess() {
        isViewInitFinish = true;
        isLoginSuccess = true;
        // 登录成功后重置网络请求
        HttpService.getInstance().resetHttp();
        if (isWelcomeFinish) {
            // 如果此时还没有加载广告,先加载广告
            // An ad already counting down (timer set) posts welcomeRunnable itself when it ends.
            if (!isLoadAdvertisement){
                if (timer == null) {
                    loadAdvertisement();
                }
            } else {
                // While a dialog is registered as "tokenValidDialog", no navigation happens.
                CommonAlertDialog tokenValidDialog = EbeiApplication.getDialog("tokenValidDialog");
                if (tokenValidDialog == null) {
                    if (!isAdvertisementClick) {
                        ViewUtil.toastMsg(this, R.string.ebei_login_success, 500L);
                    }
                    Intent intent = new Intent();
                    // The home page is a bundled web asset shown inside CordovaBaseActivity.
                    String url = "file:///android_asset/www/dist/index.html";
                    intent.setClass(this, CordovaBaseActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("isHomeShowVersionDialog", isHomeShowVersionDialog);
                    startActivity(intent);
                    // 点击了广告时,打开对应的商品详情页
                    if (isAdvertisementClick) {
                        // For example, gmId "42" gives index.html#/commodityDetail/42. It opens
                        // after the home page, so it sits on top of it.
                        String advertisementH5Path = url + "#/commodityDetail/" + gmId;
                        Intent detailIntent = new Intent();
                        detailIntent.setClass(this, CordovaBaseActivity.class);
                        detailIntent.putExtra("url", advertisementH5Path);
                        startActivity(detailIntent);
                    }
                    // RESULT_OK is returned to any caller that started this screen for a result,
                    // and then the screen closes.
                    setResult(RESULT_OK, null);
                    finish();
                }
            }
        } // else 不跳转,等待welcomeRunnable处理
    }

    @Override
    public void setIsHomeShowVersionUpdateDialog(boolean flag) {
        // Called by the presenter. welcomeRunnable may overwrite the value later.
        isHomeShowVersionDialog = flag;
    }

    @Override
    public void showLoginFrame() {
        isViewInitFinish = true;
        isLoginSuccess = false;
        // Setting this makes welcomeRunnable take the login-frame branch instead of loading an ad.
        isLoadAdvertisement = true;
        // Before the splash ends, only the flags change; welcomeRunnable calls this method again
        // to show the frame.
        if (isWelcomeFinish) {
            welcomeView.setVisibility(View.GONE);
            loginFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showUserAccount(String userAccount, String password) {
        // A null account becomes the default string instead of raising an error.
        etUserName.setText(StringUtil.getDefaultString(userAccount));
    }

    /**
     * 注册监听退出应用广播
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any broadcast with this exit action closes the login screen.
            if ("com.lvdu.community.ACTION_EXIT_APP".equals(action)) {
                finish();//结束当前Activity
            }
        }
    };

    private void registerBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.lvdu.community.ACTION_EXIT_APP");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful registration (request code 1) closes this screen too.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadCast.
        unregisterReceiver(mBroadcastReceiver);
        // A pending welcome callback or ad countdown must not open the home page from a closed screen.
        if (timer != null) {
            timer.cancel();
        }
        mHandler.removeCallbacks(welcomeRunnable);
    }


    /**
     * For example, a non-launcher start whose autoLogin succeeds reaches the else branch. The
     * repost makes welcomeRunnable call loginSuccess, which then navigates.
     */
    private void loadAdvertisement() {
        // isLoadAdvertisement标识是否已经加载过广告
        if (Intent.ACTION_MAIN.equals(mAction)) {
            //从应用图标进入
            loadAdvertisementFromLocal();
        } else {
            isLoadAdvertisement = true;
            // A pending copy is removed first so the runnable runs only once.
            mHandler.removeCallbacks(welcomeRunnable);
            mHandler.post(welcomeRunnable);
        }
    }

    /**
     * 自动登录时，从网上获取广告并缓存到本地
     */
    private void loadAdvertisementFromWeb() {
        // Fetches the next startup ad during a launcher auto login. The file and its metadata are
        // saved only for loadAdvertisementFromLocal on a later launch.
        HttpCommonServiceRx CommonServiceRx = HttpService.getInstance().getRxGsonRetrofit()
                .create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<String, String>();
        String projectId = SPManager.getInstance(mContext).get("projectId", "");
        params.put("projectId", projectId);
        params.put("recommendType", "ad_startPage");

        // Request headers are built from the same parameter map.
        Call<ResponseBody> call = CommonServiceRx.getAPPAdvertisement(params, HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(mContext, call, new HttpListener<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                if (!StringUtil.isStringNullOrEmpty(result)) {
                    String advertisementUrl = "";
                    try {
                        // Only the first entry of "data" is used. A parse error is swallowed,
                        // which leaves the URL empty so nothing is downloaded.
                        JSONArray jsonArray = new JSONObject(result).optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.optJSONObject(0);
                            advertisementUrl = jsonObject.optString("picture");
                            gmId = jsonObject.optString("gmId");
                        }
                    } catch (Exception e) {
                    }
                    if (!StringUtil.isStringNullOrEmpty(advertisementUrl)) {
                        //从网上下载下来
                        String fileName = advertisementUrl;
                        if (fileName.contains("/")) {
                            String fileNameT = fileName.substring(fileName.lastIndexOf("/"));
                            if (fileNameT.length() > 0) {
                                fileName = fileNameT.substring(1);
                            }
                        }

                        if (!fileName.contains(".")) {
                            fileName = fileName + ".jpg";
                        }

                        final String advertisementUrlT = advertisementUrl;
                        // Read before the download, so onSuccess can tell whether the ad URL
                        // changed.
                        final String advertisementUrlOld = SPManager.getInstance(mContext).get("advertisementUrl", "");
                        // The file is saved in the "welcome" external cache directory under the
                        // derived name.
                        final String filePath = CommonUtil.getExternalCacheFile(mContext, "welcome") + File.separator + fileName;
                        HttpService.getInstance().downloadFile(mContext, new HttpListener<String>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onError(EbeiErrorCode mEbeiErrorCode) {
                                mHandler.sendEmptyMessage(-1);
                            }

                            @Override
                            public void onSuccess(String mResult) {
                                //如果广告不同,则先删除原来的广告
                                if (!advertisementUrlT.equals(advertisementUrlOld)) {
                                    FileUtil.deleteFile(SPManager.getInstance(mContext).get("advertisementFile", ""));
                                }
                                // These three keys are what loadAdvertisementFromLocal reads on
                                // the next launcher start.
                                SPManager.getInstance(mContext).put("advertisementUrl", advertisementUrlT);
                                SPManager.getInstance(mContext).put("advertisementFile", filePath);
                                SPManager.getInstance(mContext).put("advertisementId", gmId);
                            }
                        }, null, advertisementUrl, filePath);
                    }
                }
            }

            @Override
            public void onError(EbeiErrorCode mEbeiErrorCode) {
            }
        }, String.class, false);

    }

    /**
     * 从缓存拿
     */
    private void loadAdvertisementFromLocal() {
        final String advertisementFile = SPManager.getInstance(mContext).get("advertisementFile", "");
        // With no cached file, the ad phase ends at once and the splash continues.
        if (FileUtil.fileExist(advertisementFile)) {
            // Any pending welcome callback is dropped so it cannot run while the ad is showing;
            // the countdown posts the runnable instead.
            mHandler.removeCallbacks(welcomeRunnable);
            gmId = SPManager.getInstance(mContext).get("advertisementId", "");
            //加载本地文件
            Glide.with(this).load(advertisementFile).override(ViewUtil.getScreenSize((Activity) mContext).widthPixels, ViewUtil.getScreenSize((Activity) mContext).heightPixels).dontAnimate().
                    centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mAdvertisementImage);
            welcomeView.setVisibility(View.GONE);
            mAdvertisementView.setVisibility(View.VISIBLE);
            // The label starts at 5. onTick uses integer division, so 3999 ms remaining shows as
            // 3.
            int count = 5;
            mTimeCountText.setText(count + "跳过");
            // Counts down for 5000 ms with a tick every 1000 ms, unless a tap cancels it first.
            timer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mTimeCountText.setText((millisUntilFinished / 1000) + "跳过");
                }

                @Override
                public void onFinish() {
                    // When the ad ends, the runnable goes home or shows the login frame, depending
                    // on isLoginSuccess.
                    isLoadAdvertisement = true;
                    mHandler.post(welcomeRunnable);
                }
            };
            timer.start();
        } else {
            isLoadAdvertisement = true;
            // The runnable is reposted only if the splash is already over.
            if (isWelcomeFinish) {
                mHandler.post(welcomeRunnable);
            }
        }
    }


}
