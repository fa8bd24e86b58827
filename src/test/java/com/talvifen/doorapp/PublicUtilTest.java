/*
 * Robolectric tests for PublicUtil's version check, its update dialog and download service, and
 * HttpService's token alert, run against the local BackendServer started in setUp. The version
 * check answers through an OnLoadFinishListener and adds no answer when repeated right after the
 * listener stores checkUpdateTime. The update test presses the dialog's OK, runs the
 * VersionService this starts, and checks which downloads reach the installer. The token alert test
 * shows that a second call adds no dialog, and that OK clears the session and opens login.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.OnLoadFinishListener;
import com.talvifen.doorapp.view.VersionService;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.setting.AboutActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PublicUtilTest {

    private Application app;
    private SPManager sp;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        // Starts the local backend that the version check and downloads talk to.
        BackendServer.start();
        sp = SPManager.getInstance(app);
    }

    @Test
    public void versionCheckOffersTheNewerVersionOncePerDay() throws Exception {
        // A copy-on-write list, because the listener adds from the request's thread while the test
        // polls the size.
        List<String> results = new CopyOnWriteArrayList<>();
        // the web home's listener: it stores the check time
        OnLoadFinishListener webHome = new OnLoadFinishListener() {
            @Override
            public void onSuccess(String result) {
                sp.put("checkUpdateTime", TimeUtil.getCurrentTime());
                results.add(result);
            }

            @Override
            public void onFailure(EbeiErrorCode error) {
                results.add("failure");
            }
        };
        // The first check reports the server's latest version as JSON with a version and an .apk
        // url.
        PublicUtil.checkVersionOnce(app, webHome);
        assertTrue(TestSupport.waitFor(() -> results.size() == 1, 5000));
        JSONObject latest = new JSONObject(results.get(0));
        assertEquals("1.2", latest.getString("version"));
        assertTrue(latest.getString("url").endsWith(".apk"));

        // Right after the listener stored the time, a second check adds no answer within 500 ms.
        PublicUtil.checkVersionOnce(app, webHome);
        TestSupport.waitFor(() -> false, 500);
        assertEquals(1, results.size());

        // a day later, with the latest version installed
        sp.put("checkUpdateTime", "2000-01-01 08:00:00");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        PublicUtil.checkVersionOnce(app, webHome);
        assertTrue(TestSupport.waitFor(() -> results.size() == 2, 5000));
        assertEquals("0", results.get(1));
    }

    @Test
    public void updateOpensTheApkOnlyOnceItIsDownloaded() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String[] urls = {"http://updates.example/android/lvduowner-1.3.apk", "http://updates.example/android/lvduowner-1.2.apk"};
        // For each URL, the test shows the update dialog, presses OK, then runs the VersionService
        // it started until the service stops itself.
        for (String url : urls) {
            ViewUtil.showAlertDialog(PublicUtil.showCheckVersionDialog(about, url, "1.2", ""));
            ShadowDialog.getLatestDialog().findViewById(com.talvifen.library.R.id.btn_ok).performClick();
            Intent start = shadowOf(app).getNextStartedService();
            VersionService service = Robolectric.buildService(VersionService.class, start).create().startCommand(0, 1).get();
            assertTrue(TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf(), 8000));
        }
        // the first (missing on the server) opens nothing; the second opens the installer
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer intent carries the apk MIME type and points at the downloaded 1.2 file.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("lvduowner-1.2.apk"));
        // The queue is now empty, so exactly one install was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tokenAlertShowsOnceAndItsOkLogsOut() throws Exception {
        sp.put("token", "tnet-token");
        sp.put("isLoginOffline", false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // Two calls in a row still leave one dialog shown, and it cannot be cancelled, so only OK
        // closes it.
        HttpService.getInstance().showTokenInvalidAlert();
        HttpService.getInstance().showTokenInvalidAlert();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof CommonAlertDialog);
        assertFalse(shadowOf(alert).isCancelable());

        // OK dismisses the alert, empties the token, sets isLoginOffline, finishes the current
        // activity and opens LoginActivity with isLogout set.
        alert.findViewById(com.talvifen.library.R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> false, 100);
        assertFalse(alert.isShowing());
        assertEquals("", sp.get("token", "x"));
        assertTrue(sp.get("isLoginOffline", false));
        assertTrue(about.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLogout", false));
    }
}
