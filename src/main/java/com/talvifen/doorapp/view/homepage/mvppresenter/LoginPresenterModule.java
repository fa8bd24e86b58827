/*
 * Dagger module that keeps the login view from its constructor and provides it, plus a new
 * LoginPresenter wrapping that same view on each providerPresenter call.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;

import dagger.Module;
import dagger.Provides;

@Module
public class LoginPresenterModule {

    LoginContract.View mView;
    public LoginPresenterModule(LoginContract.View view) {
        this.mView = view;
    }

    @Provides
    LoginContract.Presenter providerPresenter() {
        return new LoginPresenter(mView);
    }

    @Provides
    LoginContract.View providerView() {
        return mView;
    }
}
