/*
 * Lets Dagger ask a LoginPresenterModule for a LoginContract.Presenter. get delegates to
 * providerPresenter and rejects a null result with the given message; create is the static
 * constructor the component uses; the proxy calls the module method directly, without the null
 * check.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LoginPresenterModule_ProviderPresenterFactory implements Factory<LoginContract.Presenter> {
    private final LoginPresenterModule module;

    public LoginPresenterModule_ProviderPresenterFactory(LoginPresenterModule module) {  
        assert module != null;
        this.module = module;
    }

    @Override
    public LoginContract.Presenter get() {  
        return Preconditions.checkNotNull(
            module.providerPresenter(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<LoginContract.Presenter> create(LoginPresenterModule module) {  
        return new LoginPresenterModule_ProviderPresenterFactory(module);
    }

    /**
    * Proxies {@link LoginPresenterModule#providerPresenter()}.
    */
    public static LoginContract.Presenter proxyProviderPresenter(LoginPresenterModule instance) {  
        return instance.providerPresenter();
    }
}
