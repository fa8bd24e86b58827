/*
 * Binds a LoginActivity's login inputs and button, login frame, ad image, countdown text, ad view
 * and welcome view from its layout, and sends taps on five views to its single onClick. Views with
 * both a field and a click handler are looked up once and then cast; tvForgetPassword and
 * tvRegister get only a listener. The binding keeps its own copies of all five clickable views so
 * unbind can remove their listeners after the activity fields are cleared.
 */
package com.talvifen.doorapp.view.homepage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * Listener holders: a non-null value means that view's listener is still attached.
   */
  private View btnLogin;
  private View tvForgetPassword;
  private View tvRegister;
  private View advertisementImage;
  private View timeCountText;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.etUserName, "field 'etUserName'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    // The message names both the field and the method, so a missing view is easy to trace.
    view = Utils.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = Utils.castView(view, R.id.btnLogin, "field 'btnLogin'", TextView.class);
    btnLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All five listeners call the same onClick, which has to tell taps apart by the view it is
        // passed.
        target.onClick(p0);
      }
    });
    target.loginFrame = Utils.findRequiredViewAsType(source, R.id.loginFrame, "field 'loginFrame'", LinearLayout.class);
    // The field is mAdvertisementImage but the id is advertisementImage, so keep both in step when
    // renaming.
    view = Utils.findRequiredView(source, R.id.advertisementImage, "field 'mAdvertisementImage' and method 'onClick'");
    target.mAdvertisementImage = Utils.castView(view, R.id.advertisementImage, "field 'mAdvertisementImage'", ImageView.class);
    advertisementImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.timeCountText, "field 'mTimeCountText' and method 'onClick'");
    target.mTimeCountText = Utils.castView(view, R.id.timeCountText, "field 'mTimeCountText'", TextView.class);
    timeCountText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Bound as a plain View with no cast, so a view of any type with this id is accepted.
    target.mAdvertisementView = Utils.findRequiredView(source, R.id.advertisementView, "field 'mAdvertisementView'");
    target.welcomeView = Utils.findRequiredView(source, R.id.welcomeView, "field 'welcomeView'");
    // These two links have no activity field; only their listeners are bound.
    view = Utils.findRequiredView(source, R.id.tvForgetPassword, "method 'onClick'");
    tvForgetPassword = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvRegister, "method 'onClick'");
    tvRegister = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A null target marks the binding as spent, and a second call throws above.
    this.target = null;

    target.etUserName = null;
    target.etPassword = null;
    target.btnLogin = null;
    target.loginFrame = null;
    target.mAdvertisementImage = null;
    target.mTimeCountText = null;
    target.mAdvertisementView = null;
    target.welcomeView = null;

    // Detaches all five listeners; skipping one would leave that view holding the activity through
    // its listener.
    btnLogin.setOnClickListener(null);
    btnLogin = null;
    tvForgetPassword.setOnClickListener(null);
    tvForgetPassword = null;
    tvRegister.setOnClickListener(null);
    tvRegister = null;
    advertisementImage.setOnClickListener(null);
    advertisementImage = null;
    timeCountText.setOnClickListener(null);
    timeCountText = null;
  }
}
