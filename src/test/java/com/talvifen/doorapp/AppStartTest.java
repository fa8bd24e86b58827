/*
 * Robolectric tests of the app's launch path. Each test starts a fresh application through
 * TestSupport.newProcess, resolves the package's launch intent to LoginActivity and drives that
 * screen by running the main looper. The first test covers a launch with nothing stored: the
 * welcome view hides by itself, the login form stays shown and the ad stays hidden. The second
 * test covers a logged-in launch with a cached still ad. The home screen (CordovaBaseActivity)
 * must start exactly once after the ad, and not at all when the exit broadcast closes the screen
 * during the ad.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.talvifen.doorapp.application.AppContext;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.library.util.SPManager;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {

    /**
     * Application of the simulated process, replaced in setUp before every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    @Test
    public void startShowsWelcomeThenLoginForm() throws Exception {
        assertTrue(app instanceof AppContext);
        assertEquals(app, EbeiApplication.getContext());
        // Expects the empty string rather than the "x" fallback passed in.
        assertEquals("", SPManager.getInstance(app).get("channel_id", "x"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        View welcome = activity.findViewById(R.id.welcomeView);
        View form = activity.findViewById(R.id.loginFrame);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // The welcome view must hide on its own; the test fails if waitFor still sees it shown
        // after 5000 ms.
        assertTrue(TestSupport.waitFor(() -> welcome.getVisibility() != View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.advertisementView).getVisibility());

        activity.findViewById(R.id.btnLogin).performClick();
        // A condition that is never true makes waitFor a plain 100 ms pause whose result is
        // ignored, giving the click's toast time to appear.
        TestSupport.waitFor(() -> false, 100);
        assertEquals(app.getString(R.string.ebei_login_account_null), ShadowToast.getTextOfLatestToast());
        // An empty account only warns, and the screen stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cachedStillAdShowsAndHomeOpensOnce() throws Exception {
        // Logged in, with a still (png) ad cached by an earlier launch.
        CommonDBHelper.changeDBHelper("13900000001");
        User user = new User();
        user.setUserAccount("13900000001");
        user.setUserId("m1");
        UserDao.getInstance().insertOrUpdate(user);
        SPManager sp = SPManager.getInstance(app);
        sp.put("userAccount", "13900000001");
        sp.put("isLoginOffline", false);
        // The ad sits in the external cache's "welcome" directory, and its path is stored under
        // advertisementFile for the login screen to read.
        String ad = CommonUtil.getExternalCacheFile(app, "welcome") + "/ad.png";
        try (FileOutputStream out = new FileOutputStream(ad)) {
            // A 90 by 160 PNG; the quality argument has no effect on a lossless format such as
            // PNG.
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        sp.put("advertisementFile", ad);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        // The auto-login's database read ends only while the ad counts down: the home opens once.
        CountDownLatch slow = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor until the latch opens, so any task the login screen
        // queues there waits behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slow.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Advances 2100 ms of simulated main-looper time while the executor is still blocked; the
        // ad must already be showing by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, login.findViewById(R.id.advertisementView).getVisibility());
        // Opening the latch lets the queued work run, and a non-null user is taken as the sign
        // that it finished.
        slow.countDown();
        assertTrue(TestSupport.waitFor(() -> EbeiApplication.getUser() != null, 5000));
        ImageView image = login.findViewById(R.id.advertisementImage);
        assertTrue(TestSupport.waitFor(() -> image.getDrawable() != null, 5000));
        // Twelve more simulated seconds let the ad countdown run out, after which the screen must
        // have closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(login.isFinishing());
        // homesStarted also empties the started-activity queue, so the second half below counts
        // only new starts.
        assertEquals(1, homesStarted());

        // Closed by the exit broadcast during the ad: nothing opens afterwards.
        ActivityController<LoginActivity> closed = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        // Runs the second screen into its ad phase, like the first, before the broadcast arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // The action string must match what the app's exit receiver listens for.
        app.sendBroadcast(new Intent("com.lvdu.community.ACTION_EXIT_APP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        // The activity is destroyed before the remaining time passes, so any delayed start that
        // outlived it would show up in the count below.
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Earlier starts were drained by the first count, so any home counted here would have been
        // started after the exit.
        assertEquals(0, homesStarted());
    }

    /**
     * Counts the queued started-activity intents aimed at CordovaBaseActivity and discards every
     * other intent.
     */
    private int homesStarted() {
        int homes = 0;
        // getNextStartedActivity removes each intent it returns, so the loop ends on null with the
        // queue empty.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            homes += CordovaBaseActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        return homes;
    }
}
