/*
 * Binds a RegisterActivity's phone and code inputs, protocol checkbox, and code and submit
 * buttons, and wires taps on both buttons and the protocol text to its onClick. Views with both a
 * field and a click handler are cast from a single lookup, while tvProtocol is click-only. Unbind
 * nulls the five activity fields, then detaches the three listeners.
 */
package com.talvifen.doorapp.view.homepage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  private View btnSubmit;
  private View btnGetSecurityCode;
  /**
   * Held only for unbinding; the activity has no field for this view.
   */
  private View tvProtocol;

  @UiThread
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.etUserName, "field 'etUserName'", EditText.class);
    target.etSecurityCode = Utils.findRequiredViewAsType(source, R.id.etSecurityCode, "field 'etSecurityCode'", EditText.class);
    // A view with this id that is not a CheckBox makes binding throw.
    target.ckProtocol = Utils.findRequiredViewAsType(source, R.id.ckProtocol, "field 'ckProtocol'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode' and method 'onClick'");
    target.btnGetSecurityCode = Utils.castView(view, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode'", TextView.class);
    btnGetSecurityCode = view;
    // After one tap, later taps on any debounced view are ignored until the main thread has
    // handled the first.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onClick'");
    target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", TextView.class);
    btnSubmit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The lookup message names only the method, since no field is tied to this view.
    view = Utils.findRequiredView(source, R.id.tvProtocol, "method 'onClick'");
    tvProtocol = view;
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
    RegisterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a second unbind fails fast at the check.
    this.target = null;

    target.etUserName = null;
    target.etSecurityCode = null;
    target.ckProtocol = null;
    target.btnGetSecurityCode = null;
    target.btnSubmit = null;

    btnSubmit.setOnClickListener(null);
    btnSubmit = null;
    btnGetSecurityCode.setOnClickListener(null);
    btnGetSecurityCode = null;
    tvProtocol.setOnClickListener(null);
    tvProtocol = null;
  }
}
