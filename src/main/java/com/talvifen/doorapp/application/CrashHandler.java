/*
 * Installs itself as the process-wide handler for uncaught exceptions and keeps the handler it
 * replaces. On a crash it logs the stack trace and stores it with the current time as a CrashInfo
 * row. It then hands the crash to the earlier handler.
 */
package com.talvifen.doorapp.application;

import android.app.Application;
import android.util.Log;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.CrashInfo;
import com.talvifen.library.util.TimeUtil;

/**
 * 未捕获异常处理：记录崩溃信息到数据库，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";

    /**
     * The single shared instance, created when the class loads.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String content = Log.getStackTraceString(ex);
        Log.e(TAG, "uncaughtException in " + thread.getName() + "\n" + content);
        try {
            CrashInfo crashInfo = new CrashInfo();
            crashInfo.setTime(TimeUtil.getCurrentTime());
            crashInfo.setContent(content);
            new BaseDBDaoImpl<CrashInfo>(CommonDBHelper.getDBHelper(), CrashInfo.class).insert(crashInfo);
        } catch (Throwable t) {
            Log.e(TAG, "save crash failed", t);
        }
        // With no earlier handler, the crash is only logged and stored.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
