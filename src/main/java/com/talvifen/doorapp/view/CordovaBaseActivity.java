/*
 * Hosts a Cordova page in an X5 web view beneath an optional native title bar. onCreate reads the
 * URL and title options from the launching intent, binds the views, lets Cordova build its web
 * view through makeWebView, then sets up the title bar and a web view client. That client serves
 * the Cordova scripts and other scheme URLs from the APK assets, and serves app storage files
 * through a path prefix. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, either closes the page or runs a new-message script. Public methods change the title
 * bar, and every onResume starts a permission request unless an earlier request is still open.
 */
package com.talvifen.doorapp.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.VersionModel;
import com.talvifen.doorapp.util.ActivityUtils;
import com.talvifen.doorapp.util.AndroidBug5497Workaround;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.util.permission.DialogHelper;
import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.TitleItem;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.DialogStyle;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.view.StatusBarCompat;
import com.google.gson.Gson;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.LOG;
import org.jeremyup.cordova.x5engine.X5WebChromeClient;
import org.jeremyup.cordova.x5engine.X5WebView;
import org.jeremyup.cordova.x5engine.X5WebViewClient;
import org.jeremyup.cordova.x5engine.X5WebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page itself needs JavaScript, so it is enabled in initView; the annotation silences the lint
 * warning that call raises.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CordovaBaseActivity extends CordovaActivity {

    /**
     * Page to open, from the "url" intent extra; when it is null or empty, nothing is loaded.
     */
    private String url;
    /**
     * From the "isNeedTitle" extra, defaulting to true; when false, initView hides the title bar.
     */
    private boolean isNeedTitle;
    private String titleName;

    private Context mContext;
    @BindView(R.id.titleBar)
    CommonTitleBar mTitleBar;
    @BindView(R.id.webView)
    X5WebView webView;

    private CommonAlertDialog mDialog;
    /**
     * Set by makeWebView during super.init(); initView casts its engine, so it must already be set
     * by then.
     */
    private CordovaWebView mCordovaWebView;
    /**
     * Result of StatusBarCompat.setStatusBar; when true, onCreate applies compat and onStart
     * applies fitsSystemWindows.
     */
    private boolean isFitStatusBar = true;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        // A fresh activity receives a null bundle, so an empty one is created to hold the flag
        // passed to the superclass.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ebei_activity_cordova);
        isFitStatusBar = StatusBarCompat.setStatusBar(this, null);
        if (isFitStatusBar) {
            StatusBarCompat.compat(this);
        }

        // ButterKnife must fill webView before super.init(), because init calls makeWebView, which
        // wraps that bound view.
        ButterKnife.bind(this);
        super.init();

        // mContext is only assigned here, after init; the receiver, the web view client and the
        // title buttons all read it later.
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("url");
            isNeedTitle = intent.getBooleanExtra("isNeedTitle", true);
            titleName = intent.getStringExtra("titleName");
        }
        initView();

        registerBroadCast();

        // With no URL, the web view stays blank, but the receiver and title bar are still set up.
        if (!StringUtil.isStringNullOrEmpty(url)) {
            loadUrl(url);
        }
        AndroidBug5497Workaround.assistActivity(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (isFitStatusBar) {
            StatusBarCompat.fitsSystemWindows(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so the two calls stay paired over the
        // activity's life.
        unregisterReceiver(mBroadcastReceiver);
    }

    private void registerBroadCast() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.lvdu.community.ACTION_EXIT_APP");// 退出app
        myIntentFilter.addAction("ACTION_MESSAGE_RECEIVE");// 消息推送
        // Passing a broadcast permission means only senders that hold it can deliver these two
        // actions.
        registerReceiver(mBroadcastReceiver, myIntentFilter, "com.lvdu.community.permission.APP_BROADCAST", null);
    }

    /**
     * The exit action closes only this activity. The message action runs the NewMessage asset
     * script and stores "1" under newMessageCount, which setNavigationRightButtons reads to pick
     * the unread icon.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lvdu.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            } else if ("ACTION_MESSAGE_RECEIVE".equals(action)) {
                loadJS("NewMessage");
                SPManager.getInstance(mContext).put("newMessageCount", "1");
            }
        }
    };

    /**
     * Makes onPageStarted show the progress dialog only for the first page start in this activity.
     */
    private boolean isFirstIn = false;

    /**
     * Reads www/js/<jsName>.js from the assets and runs its text as a javascript: URL through
     * Cordova's loadUrl. A missing asset or any other failure is printed and otherwise ignored.
     */
    private void loadJS(String jsName) {
        try {
            byte[] bytes = FileUtil
                    .readInputStream(getResources().getAssets().open("www/js/" + jsName + ".js"));
            loadUrl("javascript:" + new String(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // header
        setNavigationBarHidden(!isNeedTitle);
        if (!StringUtil.isStringNullOrEmpty(titleName)) {
            mTitleBar.setTitle(titleName);
        } else {
            // Without a title name, the title text is cleared and the back button hidden;
            // setBackButtonHidden can show it again later.
            mTitleBar.setTitleNull();
            mTitleBar.setBtnBackVisible(false);
        }

        mTitleBar.onBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebSettings settings = webView.getSettings();

        // This cast holds because makeWebView always builds an X5WebViewEngine.
        X5WebViewEngine webViewEngine = (X5WebViewEngine) mCordovaWebView.getEngine();
        webView.setWebViewClient(new X5WebViewClient(webViewEngine) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response;
                try {
                    String scheme = "ebeiapp";
                    if ((scheme + "://cordova.js").equals(url.toLowerCase())) {
                        // 拦截cordova.js
                        response = new WebResourceResponse("text/javascript", "UTF-8",
                                mContext.getAssets().open("www/cordova.js"));
                    } else if ((scheme + "://cordova_plugins.js").equals(url.toLowerCase())) {
                        // 拦截cordova_plugins.js
                        response = new WebResourceResponse("text/javascript", "UTF-8",
                                mContext.getAssets().open("www/cordova_plugins.js"));
                    } else if ((scheme + "://sqliteplugin.js").equals(url.toLowerCase())) {
                        // 拦截sqliteplugin.js
                        response = new WebResourceResponse("text/javascript", "utf-8",
                                mContext.getAssets().open("www/plugins/cordova-sqlite-storage/www/SQLitePlugin.js"));
                    } else if ((scheme + "://ebeiplugins.js").equals(url.toLowerCase())) {
                        // 拦截ebeiplugins.js
                        response = new WebResourceResponse("text/javascript", "UTF-8",
                                mContext.getAssets().open("www/plugins/cordova-plugin-common/www/EbeiPlugins.js"));
                    } else if (url.toLowerCase().contains(PublicUtil.getCordovaFilePrefix(mContext))) {
                        // A URL that is exactly the prefix, with no file path after it, returns
                        // null.
                        if (url.length() == PublicUtil.getCordovaFilePrefix(mContext).length()) {
                            response = null;
                        } else {
                            // The characters past the prefix length form the path, which gets a
                            // leading slash and is joined to the app file directory. For example,
                            // prefix plus "img/a.png" becomes basePath + "/img/a.png".
                            String relativePath = url.substring(PublicUtil.getCordovaFilePrefix(mContext).length());
                            if (!relativePath.startsWith("/")) {
                                relativePath = "/" + relativePath;
                            }
                            String basePath = String.valueOf(PublicUtil.getAppFile(mContext));
                            relativePath = basePath + relativePath;
                            // Rejects a joined path that resolves outside basePath, such as
                            // basePath + "/../x". The FileNotFoundException lands in the catch
                            // below, which returns an empty response without logging.
                            if (!isInsideDirectory(new File(basePath), new File(relativePath))) {
                                throw new FileNotFoundException(relativePath);
                            }
                            response = new WebResourceResponse("text/plain", "UTF-8",
                                    new FileInputStream(relativePath));
                        }
                    } else if (url.toLowerCase().contains(scheme + "://")) {
                        String assetPath = "www/" + url.substring(url.lastIndexOf(":") + 3);
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(assetPath));
                    } else {
                        response = super.shouldInterceptRequest(view, url);
                    }
                } catch (IOException e) {
                    // Missing files are expected and not logged; other I/O errors are logged. Both
                    // cases return a response whose stream is null.
                    if (!(e instanceof FileNotFoundException)) {
                        LOG.e(CordovaActivity.TAG, "Error occurred while loading a file (returning a 404).", e);
                    }
                    response = new WebResourceResponse("text/plain", "UTF-8", null);
                }
                return response;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.i(CordovaActivity.TAG, "onPageStarted:url = " + url);
                // The dialog is shown once, but onPageFinished dismisses mDialog on every finish,
                // so later page loads run without a dialog.
                if (!isFirstIn) {
                    mDialog = ViewUtil.getCommonAlertDialog(mContext, "", "", null, null, "", "");
                    mDialog.setStyle(DialogStyle.PROGRESS);
                    mDialog.setCancelButtonVisible(false);
                    ViewUtil.showAlertDialog(mDialog);
                    isFirstIn = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i(CordovaActivity.TAG, "onPageFinished:url = " + url);
                ViewUtil.dismissDialog(mDialog);
                // Runs on every finished page and undoes the image blocking set at the end of
                // initView.
                settings.setBlockNetworkImage(false);
            }
        });

        // Uses the engine from the web view's own CordovaWebView, which is the same X5 engine that
        // makeWebView created.
        webView.setWebChromeClient(new X5WebChromeClient((X5WebViewEngine) webView.getCordovaWebView().getEngine()));

        // settings
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(0);
        }
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        // blockNetworkImage option should be set to true when loadUrl and false when loadFinish.
        // It can make cpu and network loading relax and quickly.
        settings.setBlockNetworkImage(true);
        // enable DOM storage
        settings.setDomStorageEnabled(true);
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. Adding a separator
     * to the base keeps a sibling such as "/data/app2" from counting as inside "/data/app". Errors
     * from getCanonicalPath propagate to the caller.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Creates the Cordova web view backed by the X5 engine of the bound web view.
     */
    protected CordovaWebView makeWebView() {
        // CordovaActivity calls this during init(); it wraps the layout's bound web view rather
        // than creating a new one.
        mCordovaWebView = new CordovaWebViewImpl(new X5WebViewEngine(webView));
        return mCordovaWebView;
    }

    /**
     * Applies the configured background color to the web view and gives it focus.
     */
    protected void createViews() {
        // The color is applied only when the preferences define BackgroundColor; the black default
        // is never used here.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }

        // Replaces the superclass view setup without calling it, because the web view is already
        // placed by the layout set in onCreate.
        appView.getView().requestFocusFromTouch();
    }

    // 点击返回键时，如果webView可以返回的话，只是webView返回，否则直接退出web
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void showTokenInvalidAlert() {
        // Delegates entirely to the shared HttpService instance.
        HttpService.getInstance().showTokenInvalidAlert();
    }

    public void showParamInvalidAlert(String errCode) {
        // Does nothing while the stored paramValidDialog flag is true, so repeated failures do not
        // stack dialogs.
        boolean isDialogShowing = SPManager.getInstance(EbeiApplication.getContext()).get(
                "paramValidDialog", false);
        if (!isDialogShowing) {
            String errMsg = "参数校验失败";
            // Code "-2" and code "-3" each get a more specific message; any other code, including
            // null, keeps the generic one.
            if ("-2".equals(errCode)) {
                errMsg = "参数校验失败，请确认请求来源";
            } else if ("-3".equals(errCode)) {
                errMsg = "参数校验失败，服务器异常";
            }

            // The dialog is built on whatever activity is on top, which may not be this one.
            Context context = EbeiApplication.getTopActivity();
            CommonAlertDialog dialog = ViewUtil.getCommonAlertDialog(context,
                    context.getString(R.string.ebei_tips), errMsg, new CommonAlertDialog.OnBtnClickListener() {
                        @Override
                        public void onClick(View v, CommonAlertDialog dialog) {
                            ViewUtil.dismissDialog(dialog);
                            Context context = EbeiApplication.getTopActivity();
                            // Confirming dismisses the dialog, drops it from the application's
                            // dialog registry and logs the user out.
                            EbeiApplication.removeDialog("paramValidDialog");
                            PublicUtil.doLogout(context);
                        }
                    }, null, "", "");
            // No cancel button is shown, so confirming with logout is the only button offered.
            dialog.setCancelButtonVisible(false);
            EbeiApplication.setDialog("paramValidDialog", dialog);
            ViewUtil.showAlertDialog(dialog);
        }
    }

    public void setNavigationBarHidden(boolean isHidden) {
        // GONE removes the title bar from the layout, so the web view can take up its space.
        if (isHidden) {
            mTitleBar.setVisibility(View.GONE);
        } else {
            mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects a JSON array of objects with "name" and "script", for example
     * [{"name":"message","script":"openMsg()"}]. Every entry becomes a text item, except
     * "message", which becomes an icon. The bar is rebuilt only after the whole array parses, so
     * any exception leaves the existing buttons unchanged.
     */
    public void setNavigationRightButtons(String data) {
        try {
            if (!StringUtil.isStringNullOrEmpty(data)) {
                List<TitleItem> titleItems = new ArrayList<TitleItem>();

                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject returns null for an element that is not an object, and the
                    // optString call then throws into the outer catch, which abandons the whole
                    // array.
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    TitleItem titleItem = new TitleItem();
                    titleItem.setTitleType(TitleItem.TitleType.TEXT);
                    final String name = jsonObject.optString("name");
                    titleItem.setName(name);
                    if ("message".equals(name)) {
                        titleItem.setTitleType(TitleItem.TitleType.IMAGE);
                        // For example, a stored value of "1" from the message broadcast gives the
                        // unread icon, while "0" or no stored value gives the plain icon.
                        String newMessageCount = SPManager.getInstance(mContext).get("newMessageCount", "0");
                        int newMessageCountInt = MathUtil.parseInt(newMessageCount);
                        if (newMessageCountInt > 0) {
                            titleItem.setResId(R.drawable.ebei_btn_title_message_unread);
                        } else {
                            titleItem.setResId(R.drawable.ebei_btn_title_message);
                        }
                    }

                    final String script = jsonObject.optString("script");
                    // Items with an empty script are still added, but have no click action.
                    if (!StringUtil.isStringNullOrEmpty(script)) {
                        titleItem.setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Runs the script straight on the X5 view. Tapping the message
                                // item also resets the count to "0", so the icon is unread only
                                // until the next rebuild.
                                webView.loadUrl("javascript:" + script);

                                if ("message".equals(name)) {
                                    SPManager.getInstance(mContext).put("newMessageCount", "0");
                                }
                            }
                        });
                    }

                    titleItems.add(titleItem);
                }
                mTitleBar.initRightView(titleItems);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanNavigationRightButton() {
        // Delegates to the title bar to remove the right-hand buttons.
        mTitleBar.cleanNavigationRightButton();
    }

    public void setNavigationItemTitle(String title) {
        Drawable drawable = null;

        // Four exact title strings, plus one substring match, are shown as image drawables instead
        // of text; any other title is set as plain text.
        String defaultString = StringUtil.getDefaultString(title);
        if ("中国府".equals(defaultString)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zhongguofu);
        } else if ("紫郡府".equals(defaultString)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zijunfu);
        } else if ("紫郡公馆".equals(defaultString)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zijungongguan);
        } else if ("紫郡添园".equals(defaultString)) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_zijuntianyuan);
        } else if (defaultString.contains("微客公馆")) {
            drawable = getResources().getDrawable(R.drawable.ebei_icon_title_weikegongguan);
        }

        if (drawable != null) {
            mTitleBar.setTitleImg(drawable);
        } else {
            mTitleBar.setTitle(defaultString);
        }
    }

    public void setBackButtonHidden(boolean isHidden) {
        // This only shows or hides the back button; the title bar's own visibility is unchanged.
        if (isHidden) {
            mTitleBar.setBtnBackVisible(false);
        } else {
            mTitleBar.setBtnBackVisible(true);
        }
    }

    ///////////////////////////////     权限请求     //////////////////////////////////

    private boolean isRequestPermission;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; doPermission's flag stops a new request while an earlier one is
        // still open.
        doPermission();
    }

    private void doPermission() {
        // The flag is set before the request and cleared only in the result paths below, so one
        // request is handled at a time.
        if (!isRequestPermission) {
            isRequestPermission = true;
            PermissionUtils.permission("android.permission-group.STORAGE", "android.permission-group.PHONE",
                    "android.permission-group.LOCATION")
                    .rationale(new PermissionUtils.OnRationaleListener() {
                        @Override
                        public void rationale(PermissionUtils permissionUtils, final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
                            // The rationale dialog receives a listener that finishes every
                            // activity through ActivityUtils when it is clicked.
                            DialogHelper.showRationaleDialog(permissionUtils, shouldRequest,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityUtils.finishAllActivities();
                                        }
                                    });
                        }
                    })
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            Log.d("onGranted:" + permissionsGranted.toString());
                            onPermissionResult(true);
                            isRequestPermission = false;
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            Log.d("onDenied:permissionsDeniedForever = " + permissionsDeniedForever.toString() + ", permissionsDenied = " + permissionsDenied);
                            // When any permission is denied forever, a settings dialog lists both
                            // denied lists. The flag is cleared and a false result reported only
                            // when that dialog is dismissed; its click listener finishes every
                            // activity.
                            if (!permissionsDeniedForever.isEmpty()) {
                                List<String> permissions = new ArrayList<>();
                                permissions.addAll(permissionsDeniedForever);
                                permissions.addAll(permissionsDenied);
                                DialogHelper.showOpenAppSettingDialog(permissions, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        isRequestPermission = false;
                                        onPermissionResult(false);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityUtils.finishAllActivities();
                                    }
                                });
                            } else {
                                // Permissions that are only denied, not forever, clear the flag at
                                // once and report a false result.
                                isRequestPermission = false;
                                onPermissionResult(false);
                            }
                        }
                    })
                    .request();
        }
    }

    /**
     * Acts only on a granted result whose launching intent has isHomeShowVersionDialog set; every
     * other case does nothing.
     */
    public void onPermissionResult(boolean isGranted) {
        if (isGranted) {
            boolean isHomeShowVersionDialog = getIntent().getBooleanExtra("isHomeShowVersionDialog", false);
            if (isHomeShowVersionDialog) {
                // The time is taken before the request and stored only on success, so it records
                // when the check started.
                final String currentTime = TimeUtil.getCurrentTime();
                PublicUtil.checkVersionOnce(mContext, new OnLoadFinishListener() {
                    @Override
                    public void onSuccess(String result) {
                        SPManager.getInstance(mContext).put("checkUpdateTime", currentTime);
                        // A result of "0" shows no dialog. Any other result is parsed as a
                        // NewVersionBean, and parse errors, like request failures, are silently
                        // ignored.
                        if (!"0".equals(result)) {
                            try {
                                VersionModel.DataBean.NewVersionBean bean = new Gson().fromJson(result, VersionModel.DataBean.NewVersionBean.class);
                                if (bean != null) {
                                    CommonAlertDialog dialogFragment = PublicUtil.showCheckVersionDialog(mContext, bean.getUrl(), bean.getVersion(), bean.getUpdateDesc());
                                    ViewUtil.showAlertDialog(dialogFragment);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onFailure(EbeiErrorCode errorCode) {
                    }
                });
            }
        }
    }
}
