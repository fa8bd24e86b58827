/*
 * Walks the account journeys through the real screens against BackendServer, started before each
 * test. The journeys are registration with an SMS code, profile completion, password login,
 * launcher auto-login, password reset, and the alert shown when another client has logged in.
 * TestSupport.newProcess gives each stage a new application. clickAndWait drives each form by
 * clicking and then waiting up to 8 s for the screen to finish or for a toast.
 */
package com.talvifen.doorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.CordovaBaseActivity;
import com.talvifen.doorapp.view.homepage.ForgetPassordActivity;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.RegisterActivity;
import com.talvifen.doorapp.view.homepage.UserInfoCompleteActivity;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** J7 registration, J8 profile, J9 forgotten password, J6 login and J4 launch, through the screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountFlowTest {

    /**
     * The web home address the app opens after a finished profile or a login.
     */
    private static final String HOME = "file:///android_asset/www/dist/index.html";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.newProcess();
        BackendServer.start();
    }

    @Test
    public void registerCompleteProfileResetPasswordLogInAndAutoLogIn() throws Exception {
        // One phone number per run from the clock: nanoTime 123456789000 gives 123456789 % 10000 =
        // 6789 and the number 13920006789, so repeated runs usually register a new account.
        String phone = String.format("1392000%04d", System.nanoTime() / 1000 % 10000);

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.etUserName, phone);
        // The code request counts as done when its success toast shows.
        clickAndWait(register, R.id.btnGetSecurityCode, () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(register, R.id.etSecurityCode, TestSupport.smsCode(phone));
        ((CheckBox) register.findViewById(R.id.ckProtocol)).setChecked(true);
        // Registering closes the form and opens profile completion.
        clickAndWait(register, R.id.btnSubmit, register::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UserInfoCompleteActivity.class.getName(), next.getComponent().getClassName());

        UserInfoCompleteActivity profile = Robolectric.buildActivity(UserInfoCompleteActivity.class, next).setup().get();
        type(profile, R.id.etNickName, "小王");
        type(profile, R.id.etFullName, "王五");
        type(profile, R.id.etPassword, "abc12345");
        type(profile, R.id.etPasswordAgain, "abc12345");
        // The profile's submit leads straight to the web home.
        clickAndWait(profile, R.id.btnSubmit, profile::isFinishing);
        assertEquals(HOME, shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        // A new process, logged out: the profile's password logs in from the login form.
        TestSupport.newProcess();
        // Logging out in the new process opens the login form with the registered phone filled in.
        LoginActivity login = loginForm(phone);
        type(login, R.id.etPassword, "abc12345");
        clickAndWait(login, R.id.btnLogin, login::isFinishing);
        SPManager sp = SPManager.getInstance(app);
        // A login stores a non-empty token and sets isLoginOffline to false.
        assertFalse(sp.get("token", "").isEmpty());
        assertFalse(sp.get("isLoginOffline", true));
        assertEquals(HOME, shadowOf(app).getNextStartedActivity().getStringExtra("url"));

        // A new start from the launcher logs in by itself and opens the web home.
        TestSupport.newProcess();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Started from the launcher intent, LoginActivity finishes and opens the web home within 8
        // s with no input.
        LoginActivity auto = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(TestSupport.waitFor(auto::isFinishing, 8000));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(CordovaBaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HOME, next.getStringExtra("url"));

        // Logged out, the password forgotten: reset it by SMS code.
        TestSupport.newProcess();
        // This login form stays open behind the reset screen and is used again after it.
        login = loginForm(phone);
        login.findViewById(R.id.tvForgetPassword).performClick();
        next = shadowOf(app).getNextStartedActivity();
        ForgetPassordActivity forget = Robolectric.buildActivity(ForgetPassordActivity.class, next).setup().get();
        type(forget, R.id.etUserName, phone);
        clickAndWait(forget, R.id.btnGetSecurityCode, () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        type(forget, R.id.etSecurityCode, TestSupport.smsCode(phone));
        type(forget, R.id.etPassword, "123456789");
        type(forget, R.id.etPasswordAgain, "123456789");
        // A password of nine digits only is refused with the password_not_valid toast, and the
        // form stays open.
        clickAndWait(forget, R.id.btnSubmit, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.ebei_password_not_valid), ShadowToast.getTextOfLatestToast());
        type(forget, R.id.etPassword, "new12345");
        type(forget, R.id.etPasswordAgain, "new12345");
        clickAndWait(forget, R.id.btnSubmit, forget::isFinishing);
        assertEquals(app.getString(R.string.ebei_modify_password_success), ShadowToast.getTextOfLatestToast());

        // The old password is refused with the server's message, the new one logs in.
        type(login, R.id.etPassword, "abc12345");
        clickAndWait(login, R.id.btnLogin, () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        type(login, R.id.etPassword, "new12345");
        clickAndWait(login, R.id.btnLogin, login::isFinishing);
    }

    @Test
    public void kickedOfflineAlertLogsOut() throws Exception {
        SPManager sp = SPManager.getInstance(app);
        sp.put("token", "t");
        // A stored token with both offline flags false makes LoginActivity show the kicked-offline
        // alert when it opens.
        sp.put("isLoginOffline", false);
        sp.put("isLoginOfflineRemind", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(() -> false, 100);
        CommonAlertDialogFragment alert = (CommonAlertDialogFragment) login.getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");
        assertEquals(app.getString(R.string.login_with_another_client), alert.getMessage());
        alert.getView().findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> false, 100);
        // The default x tells a cleared token from a missing one: confirming stores an empty
        // token, sets isLoginOffline and reopens login marked isLogout.
        assertEquals("", sp.get("token", "x"));
        assertTrue(sp.get("isLoginOffline", false));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLogout", false));
    }

    /** Logs out and returns the login form that opens, the account filled in. */
    private LoginActivity loginForm(String phone) {
        // doLogout starts the login screen; the intent it started is built here.
        PublicUtil.doLogout(app);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(phone, ((EditText) login.findViewById(R.id.etUserName)).getText().toString());
        return login;
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a view and runs the app (the HTTP worker included) until the condition holds. */
    static void clickAndWait(Activity activity, int id, java.util.function.BooleanSupplier done) throws Exception {
        // Lets earlier work run for 60 ms, then resets the toast so a stale one cannot meet the
        // condition.
        TestSupport.waitFor(() -> false, 60);
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        assertTrue(TestSupport.waitFor(done, 8000));
    }
}
