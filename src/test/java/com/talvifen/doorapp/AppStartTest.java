package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.talvifen.doorapp.application.AppContext;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.library.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
    }

    @Test
    public void startShowsWelcomeThenLoginForm() throws Exception {
        assertTrue(app instanceof AppContext);
        assertEquals(app, EbeiApplication.getContext());
        assertEquals("", SPManager.getInstance(app).get("channel_id", "x"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        View welcome = activity.findViewById(R.id.welcomeView);
        View form = activity.findViewById(R.id.loginFrame);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertTrue(TestSupport.waitFor(() -> welcome.getVisibility() != View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.advertisementView).getVisibility());

        activity.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitFor(() -> false, 100);
        assertEquals(app.getString(R.string.ebei_login_account_null), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
