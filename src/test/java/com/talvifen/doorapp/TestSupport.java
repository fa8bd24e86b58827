package com.talvifen.doorapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.talvifen.doorapp.application.CrashHandler;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared by the app's tests: a fresh process per test, permissions, waiting, the backend's SMS hook. */
public final class TestSupport {

    /** The JVM's own default handler, before any test's app put its CrashHandler in front of it. */
    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    private TestSupport() {
    }

    /**
     * Robolectric gives each test a new Application but keeps the app's static state; a phone gives
     * each start a new process. Drops the singletons that hold the previous test's context, then
     * creates the Application (test classes are {@code @LazyApplication(LazyLoad.ON)}), grants what
     * a user would grant and mounts external storage.
     */
    public static Application newProcess() throws Exception {
        clear("com.talvifen.library.util.SPManager", "instance");
        clear("com.talvifen.doorapp.db.CommonDBHelper", "DBHelper", "DB_NAME", "mContext", "daoManager");
        clear("com.talvifen.doorapp.domain.dao.UserDao", "instance");
        clear("com.talvifen.doorapp.domain.dao.AppInfoDao", "instance");
        clear("com.talvifen.doorapp.domain.dao.EMessageDao", "instance");
        clear("com.talvifen.doorapp.http.HttpService", "mHttpService");
        clear("com.talvifen.doorapp.util.permission.PermissionUtils", "sInstance");
        clear("com.talvifen.doorapp.application.EbeiApplication", "mUser", "mActivitys", "dialogMap", "dialogFragmentMap");
        clear("com.talvifen.doorapp.util.Utils", "ACTIVITY_LIST");
        // CrashHandler.init chains to the handler it finds: the last test's would chain to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        }
        // ButterKnife's debouncer is re-armed by a post that a finished test never runs.
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        clear("com.talvifen.doorapp.push.MessageHelper", "mMqttMessageHelper");
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        clear("android.support.v4.content.FileProvider", "sCache");
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A worker the last test left running may have bound SPManager to its Application meanwhile.
        clear("com.talvifen.library.util.SPManager", "instance");
        com.talvifen.library.util.SPManager.getInstance(app);
        return app;
    }

    private static void clear(String className, String... fields) throws Exception {
        Class<?> cls = Class.forName(className);
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The SMS code the stand-in backend printed for this phone. */
    public static String smsCode(String phone) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://server.example:5903/test/sms?phone=" + phone).openConnection();
        try (InputStream in = conn.getInputStream()) {
            String body = new String(in.readAllBytes(), "UTF-8");
            return body.replaceAll("(?s).*\"code\"\\s*:\\s*\"(\\d+)\".*", "$1");
        }
    }
}
