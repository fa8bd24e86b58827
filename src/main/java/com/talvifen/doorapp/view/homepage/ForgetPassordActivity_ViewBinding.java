/*
 * Fills a ForgetPassordActivity's title bar, four text inputs and code button from the layout, and
 * routes taps on the code and submit buttons to its onClick. The button views are also kept in
 * this binding's own fields, so unbind can detach the listeners after the activity's references
 * are cleared.
 */
package com.talvifen.doorapp.view.homepage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;

public class ForgetPassordActivity_ViewBinding implements Unbinder {
  private ForgetPassordActivity target;

  /**
   * Raw views kept only for removing listeners; the submit button has no field on the activity.
   */
  private View btnGetSecurityCode;
  private View btnSubmit;

  @UiThread
  public ForgetPassordActivity_ViewBinding(ForgetPassordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ForgetPassordActivity_ViewBinding(final ForgetPassordActivity target, View source) {
    this.target = target;

    View view;
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.etUserName, "field 'etUserName'", EditText.class);
    target.etSecurityCode = Utils.findRequiredViewAsType(source, R.id.etSecurityCode, "field 'etSecurityCode'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    target.etPasswordAgain = Utils.findRequiredViewAsType(source, R.id.etPasswordAgain, "field 'etPasswordAgain'", EditText.class);
    // Found once as a plain View for the listener, then cast for the activity's TextView field; a
    // wrong type makes castView throw with the field named.
    view = Utils.findRequiredView(source, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode' and method 'onClick'");
    target.btnGetSecurityCode = Utils.castView(view, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode'", TextView.class);
    btnGetSecurityCode = view;
    // After one tap, further taps on any debounced view are ignored until the main thread has
    // handled the first, so a quick double tap calls onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Submit is bound only for clicks, so the message names just the method.
    view = Utils.findRequiredView(source, R.id.btnSubmit, "method 'onClick'");
    btnSubmit = view;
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
    ForgetPassordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBarView = null;
    target.etUserName = null;
    target.etSecurityCode = null;
    target.etPassword = null;
    target.etPasswordAgain = null;
    target.btnGetSecurityCode = null;

    // Listeners come off through this binding's own copies, because the activity's field is
    // already null by now.
    btnGetSecurityCode.setOnClickListener(null);
    btnGetSecurityCode = null;
    btnSubmit.setOnClickListener(null);
    btnSubmit = null;
  }
}
