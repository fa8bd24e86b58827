/*
 * Pairs the two interfaces of the login screen. The presenter takes auto-login, manual login and
 * login-success calls, and reports back through the view's progress, result, account, login frame
 * and update-dialog flag methods.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import android.content.Context;

import com.talvifen.doorapp.domain.User;

/**
 * 登录页面的View和Presenter约定
 */
public interface LoginContract {

    interface View {
        void showProgress(String message);

        void dismissProgress();

        void showLoginResult(String resultMessage);

        void loginSuccess();

        void setIsHomeShowVersionUpdateDialog(boolean flag);

        void showLoginFrame();

        void showUserAccount(String userAccount, String password);
    }

    interface Presenter {
        void autoLogin(Context context);

        void doLogin(String userAccount, String pwd);

        void loginSuccess(User user);
    }
}
