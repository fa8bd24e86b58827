/*
 * Dagger component that fills a LoginActivity's injected fields with objects provided by
 * LoginPresenterModule.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;

import dagger.Component;

@Component(modules = LoginPresenterModule.class)
public interface LoginComponent {
    void inject(LoginActivity activity);
}
