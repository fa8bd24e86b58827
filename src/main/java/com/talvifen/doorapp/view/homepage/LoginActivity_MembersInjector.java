/*
 * A Dagger member injector that sets a LoginActivity's presenter field from a provider, either
 * through injectMembers on an instance or through the static injectPresenter.
 */
package com.talvifen.doorapp.view.homepage;

import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoginActivity_MembersInjector implements MembersInjector<LoginActivity> {
  private final Provider<LoginContract.Presenter> presenterProvider;

  public LoginActivity_MembersInjector(Provider<LoginContract.Presenter> presenterProvider) {
    // Checked only when Java assertions are enabled.
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<LoginActivity> create(
      Provider<LoginContract.Presenter> presenterProvider) {
    return new LoginActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(LoginActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Takes whatever the provider returns now, so injecting again may replace the presenter,
    // depending on the provider.
    instance.presenter = presenterProvider.get();
  }

  public static void injectPresenter(
      LoginActivity instance, Provider<LoginContract.Presenter> presenterProvider) {
    // Unlike injectMembers, this does not check the instance for null.
    instance.presenter = presenterProvider.get();
  }
}
