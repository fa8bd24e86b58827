/*
 * Runs the process-wide startup and shared state behind the Tinker delegate. Tinker is installed
 * when the base context attaches; onCreate then resets persisted dialog flags, starts crash
 * handling and the X5 web core, and registers activity lifecycle callbacks. Those callbacks keep a
 * list of live activities and a started-activity counter. The counter switches between MQTT in the
 * foreground and third-party push in the background, replays flagged dialogs onto the top
 * activity, and starts a patch check on each entry to the foreground. Static fields hold the
 * context, current user and dialog registries, and the SharedPreferences helpers all read that
 * static context.
 */
package com.talvifen.doorapp.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.mqtt.MQTTHelper;
import com.talvifen.doorapp.push.xiaomi.PushUtils;
import com.talvifen.doorapp.util.Utils;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.tinker.Log.MyLogImp;
import com.talvifen.tinker.util.ApplicationContext;
import com.talvifen.tinker.util.TinkerManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EbeiApplication extends DefaultApplicationLike {
    /**
     * Built by the Tinker framework from the class name AppContext registers; it only forwards the
     * loader's parameters.
     */
    public EbeiApplication(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime,
                           long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        // Tinker must be set up here, before onCreate, so a patch is loaded before application
        // code runs; the ApplicationContext fields are filled before any TinkerManager call.
        super.onBaseContextAttached(base);

        ApplicationContext.application = getApplication();
        ApplicationContext.context = getApplication();
        TinkerManager.setTinkerApplicationLike(this);
        TinkerManager.initFastCrashProtect();
        TinkerManager.setUpgradeRetryEnable(true);
        TinkerInstaller.setLogIml(new MyLogImp());
        TinkerManager.installTinker(this);
    }

    @Override
    public void onCreate() {
        // init() comes first because it sets the static context that the SPManager calls and X5
        // initialization below depend on.
        super.onCreate();
        init();
        // Crash handler setup shares this try with Utils.init and the dialog suppression, so an
        // exception in either of those skips the crash handler too.
        try {
            Utils.init(this.getApplication());
            closeAndroidPDialog();

            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }

        QbSdk.initX5Environment(context , cb);
        // channel_id is reset to an empty string on every process start.
        SPManager.getInstance(context).put("channel_id","");
        // Unregistered again in onTerminate.
        getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Both X5 initialization results are only logged; nothing else waits on this callback.
     */
    QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

        @Override
        public void onViewInitFinished(boolean isX5Core) {
            android.util.Log.e("QPIApplication", " onViewInitFinished is " + isX5Core);
        }

        @Override
        public void onCoreInitFinished() {
            android.util.Log.e("QPIApplication", " onCoreInitFinished");
        }
    };

    // Suppresses the hidden API warning dialog shown on Android P.
    private void closeAndroidPDialog() {
        // Each reflective step has its own try, so a failure here does not skip setting the
        // ActivityThread flag.
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, hence the null receiver; the flag is then set on
            // the instance it returns, marking the warning as already shown.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of started but not yet stopped activities; 0 means no activity is visible. Changed
     * only in onActivityStarted and onActivityStopped, which run on the main thread.
     */
    private int activityAount = 0;

    Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Decremented before the test, so the last stop takes the count from 1 to 0 and marks
            // the move to the background.
            activityAount--;
            if (activityAount == 0) {
                com.talvifen.library.util.Log.i("APP进入后台");
                SPManager.getInstance(context).put("isAPPForeground", false);
                // isLoginOffline defaults to true, so push starts only after something has stored
                // false for it.
                boolean isLoginOffline = SPManager.getInstance(context).get("isLoginOffline", true);
                if (!isLoginOffline) {
                    com.talvifen.library.util.Log.i("启动第三方推送");
                    PushUtils.startPushService(activity);
                }
                activity.sendBroadcast(new Intent("com.lvdu.community.APP_BACKGROUND_ACTION"));
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Tested before the increment so only the 0-to-1 transition, the first start or a
            // return from the background, swaps push for MQTT; MQTT starts only when
            // isLoginOffline is stored as false, while push is stopped either way.
            if (activityAount == 0) {
                com.talvifen.library.util.Log.i("APP重新进入前台");
                boolean isLoginOffline = SPManager.getInstance(context).get("isLoginOffline", true);
                if (!isLoginOffline) {
                    com.talvifen.library.util.Log.i("MQTT正在登录");
                    MQTTHelper.startWork(activity);
                }
                com.talvifen.library.util.Log.i("不再接收第三方推送");
                PushUtils.stopPushService(activity);
            }
            SPManager.getInstance(context).put("isAPPForeground", true);
            activityAount++;
            // After the increment, 1 marks the same transition, so the patch check runs once per
            // entry to the foreground rather than on every activity start.
            if (activityAount == 1) {
                queryAndLoadNewPatch();
            }
            // A patch that was downloaded but not yet handed to Tinker is retried on every
            // activity start until tinkerUpdate clears the flag.
            if (isTinkerUpdated) {
                tinkerUpdate();
            }

            // Replays dialogs across activities: a tag whose persisted flag is still true is
            // re-shown as a clone bound to the top activity, unless the dialog already belongs to
            // that activity. For example, a flagged dialog created on activity A is cloned and
            // shown on B once B is on top. A tag whose flag is false is dropped. it.remove()
            // deletes the map entry first, so the dialogMap.remove inside removeDialog finds
            // nothing and iteration continues.
            Iterator<String> it = dialogMap.keySet().iterator();
            String key;
            boolean isDialogShowing;
            CommonAlertDialog dialog;
            while (it.hasNext()) {
                key = it.next();
                isDialogShowing = SPManager.getInstance(context).get(key, false);
                if (isDialogShowing) {
                    dialog = dialogMap.get(key);
                    if (dialog != null && dialog.getActivityContext() != getTopActivity()) {
                        CommonAlertDialog dialogT = dialog.getClone(getTopActivity());
                        ViewUtil.showAlertDialog(dialogT);
                    }
                } else {
                    it.remove();
                    removeDialog(key);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Keeps mActivitys in step with activity creation and destruction.
            removeActivity(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            addActivity(activity);
        }
    };

    @Override
    public void onTerminate() {
        super.onTerminate();
        getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Set in init; read through the instance getter below.
     */
    private static EbeiApplication cipApplication;

    /**
     * Returns null until init has run.
     */
    public EbeiApplication getCipApplication() {
        return cipApplication;
    }

    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * init sets this to an empty User, so the first getUser call falls back to the stored account.
     */
    private static User mUser;

    /**
     * Reloads from the database using the persisted userAccount when the cache is missing or has
     * no account. If the lookup yields no user with an account, the cached user is returned
     * unchanged, possibly empty or null. For example, after a restart mUser is empty, the stored
     * account a1 is read, and the row for a1 becomes the cached user.
     */
    public static User getUser() {
        if (mUser == null || StringUtil.isStringNullOrEmpty(mUser.getUserAccount())) {
            String userAccount = SPManager.getInstance(context).get("userAccount", "");
            User userT = UserDao.getInstance().getUserByAccount(userAccount);
            if (userT != null && !StringUtil.isStringNullOrEmpty(userT.getUserAccount())) {
                setUser(userT);
            }
        }
        return mUser;
    }

    /**
     * The user must be non-null because its account is read at once. Persists account, id, name
     * and signature, then points CommonDBHelper at the new account, so later database access
     * follows the account.
     */
    public static void setUser(User user) {
        mUser = user;
        mUserAccount = user.getUserAccount();

        SPManager.getInstance(context).put("userAccount", user.getUserAccount());
        SPManager.getInstance(context).put("userId", user.getUserId());
        SPManager.getInstance(context).put("userName", user.getUserName());
        SPManager.getInstance(context).put("userSig", user.getUserSig());
        CommonDBHelper.changeDBHelper(mUserAccount);
    }

    /**
     * Mirror of the persisted userAccount, loaded in init and updated by setUser.
     */
    private static String mUserAccount;

    public static String getUserAccount() {
        return mUserAccount;
    }

    /**
     * Registers a dialog for replay: the tag's persisted flag becomes true and the tag plus a
     * trailing comma is appended to dialogKeys. For example, tags x then y give "x,y,".
     * Registering one tag twice appends it twice.
     */
    public static void setDialog(String tag, CommonAlertDialog dialog) {
        SPManager.getInstance(getContext()).put(tag, true);
        dialogMap.put(tag, dialog);
        String dialogKeys = SPManager.getInstance(context).get("dialogKeys", null);
        dialogKeys = StringUtil.getDefaultString(dialogKeys) + tag + ",";
        SPManager.getInstance(context).put("dialogKeys", dialogKeys);
    }

    /**
     * replace removes every "tag," occurrence from dialogKeys, so a tag registered twice is
     * cleared in one call.
     */
    public static void removeDialog(String tag) {
        SPManager.getInstance(context).remove(tag);
        dialogMap.remove(tag);
        String dialogKeys = SPManager.getInstance(context).get("dialogKeys", null);
        if (!StringUtil.isStringNullOrEmpty(dialogKeys)) {
            dialogKeys = dialogKeys.replace(tag + ",", "");
            SPManager.getInstance(context).put("dialogKeys", dialogKeys);
        }
    }

    /**
     * Clears in-memory dialogs, every persisted flag named in dialogKeys, and then dialogKeys
     * itself. The trailing comma yields no empty tag, since split drops trailing empty strings.
     * dialogFragmentMap is left untouched.
     */
    public static void removeAllDialog() {
        dialogMap.clear();
        String dialogKeys = SPManager.getInstance(context).get("dialogKeys", null);
        if (!StringUtil.isStringNullOrEmpty(dialogKeys)) {
            String[] tags = dialogKeys.split(",");
            for (String temp : tags) {
                SPManager.getInstance(context).remove(temp);
            }
            SPManager.getInstance(context).remove("dialogKeys");
        }
    }

    /**
     * In memory only, while the persisted flags and dialogKeys survive a process restart; that is
     * why init clears them through initData.
     */
    private static Map<String, CommonAlertDialog> dialogMap = new HashMap<String, CommonAlertDialog>();

    public static CommonAlertDialog getDialog(String tag) {
        return dialogMap.get(tag);
    }

    /**
     * Unlike the CommonAlertDialog overload, this persists nothing, so fragments are never
     * replayed by the lifecycle callbacks.
     */
    public static void setDialog(String tag, CommonAlertDialogFragment dialogFragment) {
        dialogFragmentMap.put(tag, dialogFragment);
    }

    public static CommonAlertDialogFragment getDialogFragment(String tag) {
        return dialogFragmentMap.get(tag);
    }

    private static Map<String, CommonAlertDialogFragment> dialogFragmentMap = new HashMap<String, CommonAlertDialogFragment>();

    /**
     * The static context is set first because every SPManager call below and in initData reads it.
     * Can run twice: from onCreate, and from queryAndLoadNewPatch when context is still null.
     */
    private void init() {
        context = getApplication();
        cipApplication = this;
        mUser = new User();
        mUserAccount = SPManager.getInstance(context).get("userAccount", "");
        initData();
    }

    /**
     * Only clears dialog state through removeAllDialog.
     */
    public static void initData() {
        removeAllDialog();
    }

    /**
     * Activities in creation order, filled by the lifecycle callbacks; the last element is treated
     * as the top activity.
     */
    private static List<Activity> mActivitys = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        mActivitys.add(activity);
    }

    public static void removeActivity(Activity activity) {
        mActivitys.remove(activity);
    }

    /**
     * True while any created activity is not yet destroyed, even if every one is stopped.
     */
    public static boolean isAppAlive() {
        if (mActivitys.size() > 0) {
            return true;
        }
        return false;
    }

    public static int getActivityCount(){
        return mActivitys.size();
    }

    /**
     * Finishes from newest to oldest. Entries leave the list later through onActivityDestroyed,
     * not here, so the index loop stays in bounds.
     */
    public static void exit() {
        try {
            for (int i = mActivitys.size() - 1; i >= 0; i--) {
                Activity activity = mActivitys.get(i);
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Most recently created activity that is not yet destroyed, or null when none is.
     */
    public static Activity getTopActivity() {
        return mActivitys.size() == 0 ? null : mActivitys.get(mActivitys.size() - 1);
    }

    /**
     * Compares the fully qualified class name, for example a.b.MainActivity, against the top
     * activity.
     */
    public static boolean isActivityTop(String activityName) {
        if (mActivitys.size() == 0) {
            return false;
        }
        try {
            Activity activity = getTopActivity();
            String classPath = activity.getClass().getName();
            if (activity != null && classPath.equals(activityName)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts at size minus 2, so the top activity is never finished even if it matches; every
     * older instance of the named class is finished.
     */
    public static void removeActivityIfNeed(String activityName) {
        try {
            for (int i = mActivitys.size() - 2; i >= 0; i--) {
                Activity activity = mActivitys.get(i);
                String classPath = activity.getClass().getName();
                if (activity != null && classPath.equals(activityName)) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True once a patch file has been downloaded and not yet handed to TinkerInstaller;
     * tinkerUpdate clears it.
     */
    private boolean isTinkerUpdated = false;
    /**
     * A pending downloaded patch is applied without any network use. Otherwise the check needs
     * connectivity and no other check in flight. isLoadingTinkerPatch blocks overlapping checks
     * and is cleared by onFinish.
     */
    public void queryAndLoadNewPatch() {
        if(context==null) {
            init();
        }
        if(isTinkerUpdated) {
            tinkerUpdate();
           isLoadingTinkerPatch = false;
            return;
        }
        if (!CommonUtil.isNetworkAvailable(context)) {
            return;
        }
        if (isLoadingTinkerPatch) {
            com.talvifen.library.util.Log.i("Tinker", "Tinker is already queryAndLoadNewPatch Now");
            return;
        }
        isLoadingTinkerPatch = true;
        // Runs the download chain on the thread pool executor, away from the main thread.
        new AsyncTask<Void, Void, Void>() {

            private String downloadFile;
            @Override
            protected Void doInBackground(Void... params) {
                String fileName = "versionInfo.txt";
                // The version file and the patch share one remote directory and are both cached
                // under the app cache directory.
                String versionUrl = "http://updates.example/ios/appowner" + File.separator + "1.0(5)" + File.separator + fileName;
                String versionFileT = CommonUtil.getCacheFile(context) + File.separator + fileName;
                HttpListener<String> httpListener = new HttpListener<String>() {

                    boolean isNeedUpdate = false;
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(EbeiErrorCode errorCode) {
                        onFinish();
                    }

                    @Override
                    public void onDoInBackground(String result) {
                        super.onDoInBackground(result);
                        try {
                            String fileStr = new String(FileUtil.readInputStream(new FileInputStream(versionFileT)));
                            if(!StringUtil.isStringNullOrEmpty(fileStr)) {
                                String patchVersionWeb = new JSONObject(fileStr).optString("patchVersion");
                                SPManager.getInstance(context).put("patchVersionWeb","1.0.0");
                                String patchVersionLocal = SPManager.getInstance(context).get("patchVersionLocal","1.0.0");
                                if(!StringUtil.isStringNullOrEmpty(patchVersionWeb) && StringUtil.compareTo(patchVersionWeb,patchVersionLocal) > 0) {
                                    isNeedUpdate = true;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    @Override
                    public void onSuccess(String result) {
                        if(!isNeedUpdate) {
                            onFinish();
                            return;
                        }
                        String fileName = "patch_signed_7zip.apk";
                        String downloadFileT = CommonUtil.getCacheFile(context) + File.separator + fileName;
                        File file = new File(downloadFileT).getParentFile();
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        String url = "http://updates.example/ios/appowner" + File.separator + "1.0(5)" + File.separator + fileName;
                        HttpService.getInstance().downloadFile(context, new HttpListener<String>() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onError(EbeiErrorCode errorCode) {
                                onFinish();
                            }

                            @Override
                            public void onSuccess(String result) {
                                downloadFile = downloadFileT;
                                onFinish();
                            }
                        },null, url, downloadFileT);
                    }
                };
                HttpService.getInstance().downloadFile(context, httpListener,null, versionUrl, versionFileT);
                // Returns as soon as the version download is started; onPostExecute does nothing,
                // so completion is tracked only through onFinish.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            // When a patch path was recorded, marks the patch as pending and tries to install it.
            // The in-flight flag is cleared either way, so a later entry to the foreground can
            // check again.
            private void onFinish() {
                if(!StringUtil.isStringNullOrEmpty(downloadFile)) {
                    isTinkerUpdated = true;
                    tinkerUpdate();
                }
                isLoadingTinkerPatch = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean isLoadingTinkerPatch = false;
    /**
     * Passes the cached patch path to TinkerInstaller. isTinkerUpdated is cleared only after that
     * call returns, so if Tinker is not installed or the call throws, the patch stays pending and
     * is retried on the next activity start or check.
     */
    private void tinkerUpdate() {
        if (!Tinker.isTinkerInstalled()) {
            com.talvifen.library.util.Log.i("Tinker", "Tinker is not installed");
        } else {
            try {
                String fileName = "patch_signed_7zip.apk";
                String downloadFile = CommonUtil.getCacheFile(context) + File.separator + fileName;
                File file = new File(downloadFile).getParentFile();
                if (!file.exists()) {
                    file.mkdirs();
                }
                TinkerInstaller.onReceiveUpgradePatch(context, downloadFile);
                isTinkerUpdated = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
