/*
 * Dagger component that injects a LoginActivity with a login presenter. The Builder must receive a
 * LoginPresenterModule before build. initialize then wraps the module in a presenter factory and
 * hands that provider to the activity's members injector, so inject supplies the activity through
 * the module's providerPresenter.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.LoginActivity_MembersInjector;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule_ProviderPresenterFactory;

import dagger.MembersInjector;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerLoginComponent implements LoginComponent {
  private Provider<LoginContract.Presenter> providerPresenterProvider;

  private MembersInjector<LoginActivity> loginActivityMembersInjector;

  private DaggerLoginComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: the presenter provider is created first because the members injector is
   * built from it.
   */
  private void initialize(final Builder builder) {

    this.providerPresenterProvider =
        LoginPresenterModule_ProviderPresenterFactory.create(builder.loginPresenterModule);

    this.loginActivityMembersInjector =
        LoginActivity_MembersInjector.create(providerPresenterProvider);
  }

  @Override
  public void inject(LoginActivity activity) {
    loginActivityMembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private LoginPresenterModule loginPresenterModule;

    private Builder() {}

    public LoginComponent build() {
      // build throws IllegalStateException when no module was set, because the module is the only
      // source of the presenter; a null passed to loginPresenterModule is rejected earlier by
      // checkNotNull.
      if (loginPresenterModule == null) {
        throw new IllegalStateException(LoginPresenterModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerLoginComponent(this);
    }

    public Builder loginPresenterModule(LoginPresenterModule loginPresenterModule) {
      this.loginPresenterModule = Preconditions.checkNotNull(loginPresenterModule);
      return this;
    }
  }
}
