/*
 * Installs Tinker once and guards against a loaded patch that crashes the app right after start.
 * Its state is static: setTinkerApplicationLike must be called before the crash handler fires or
 * setUpgradeRetryEnable is used. initFastCrashProtect chains a default uncaught-exception handler,
 * which counts quick crashes per patch version and cleans the patch on the third one before
 * passing the crash on.
 */
package com.talvifen.tinker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;

/**
 * Tinker安装与补丁保护
 */
public class TinkerManager {
    private static final String TAG = "Tinker.TinkerManager";

    /** 启动后多久内的崩溃算快速崩溃 */
    private static final long QUICK_CRASH_ELAPSE = 10 * 1000;
    /** 同一补丁快速崩溃这么多次就清除补丁 */
    private static final int MAX_CRASH_COUNT = 3;

    private static ApplicationLike applicationLike;
    private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private static boolean isInstalled = false;

    public static void setTinkerApplicationLike(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    /**
     * 加载补丁后启动即崩溃多次时清除补丁，再交给原来的处理器
     */
    public static void initFastCrashProtect() {
        // The handler is installed at most once and keeps the handler that was in place at that
        // time.
        if (uncaughtExceptionHandler == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    TinkerLog.e(TAG, "uncaughtException:" + ex.getMessage());
                    // The count is saved before delegating, since the previous handler may end the
                    // process.
                    fastCrashProtect();
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        }
    }

    private static void fastCrashProtect() {
        // Does nothing without an application or a successfully loaded patch.
        if (applicationLike == null || applicationLike.getApplication() == null
                || !TinkerApplicationHelper.isTinkerLoadSuccess(applicationLike)) {
            return;
        }
        // Only crashes within 10 seconds of the application's start count.
        if (SystemClock.elapsedRealtime() - applicationLike.getApplicationStartElapsedTime() >= QUICK_CRASH_ELAPSE) {
            return;
        }
        String currentVersion = TinkerApplicationHelper.getCurrentVersion(applicationLike);
        if (ShareTinkerInternals.isNullOrNil(currentVersion)) {
            return;
        }
        SharedPreferences sp = applicationLike.getApplication().getSharedPreferences(
                ShareConstants.TINKER_SHARE_PREFERENCE_CONFIG, Context.MODE_MULTI_PROCESS);
        // The count is keyed by patch version in Tinker's config preferences; example: the first
        // two quick crashes store 1 and 2, and the third reaches 3 and cleans the patch.
        int fastCrashCount = sp.getInt(currentVersion, 0) + 1;
        if (fastCrashCount >= MAX_CRASH_COUNT) {
            TinkerApplicationHelper.cleanPatch(applicationLike);
            TinkerLog.e(TAG, "tinker has fast crash more than %d, clean patch", fastCrashCount);
        } else {
            // commit writes synchronously, so the count is saved before the process dies.
            sp.edit().putInt(currentVersion, fastCrashCount).commit();
        }
    }

    public static void setUpgradeRetryEnable(boolean enable) {
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(enable);
    }

    /**
     * 安装Tinker，只安装一次
     */
    public static void installTinker(ApplicationLike appLike) {
        if (isInstalled) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        TinkerInstaller.install(appLike);
        // Set only after install returns, so an install that throws can be tried again.
        isInstalled = true;
    }
}
