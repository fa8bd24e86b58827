/*
 * Routes taps on the three tab views to HomepageActivity.onClick. No view is stored on the
 * activity, so the binding keeps the tab views only to detach their listeners later.
 */
package com.talvifen.doorapp.view.homepage;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class HomepageActivity_ViewBinding implements Unbinder {
  private HomepageActivity target;

  private View tabWork;
  private View tabMessage;
  private View tabUser;

  @UiThread
  public HomepageActivity_ViewBinding(HomepageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomepageActivity_ViewBinding(final HomepageActivity target, View source) {
    this.target = target;

    View view;
    // A missing tab id throws during binding, naming the onClick method.
    view = Utils.findRequiredView(source, R.id.tabWork, "method 'onClick'");
    tabWork = view;
    // After one tap, further taps on any debounced view are ignored until the main thread has
    // handled the first, so a quick double tap does not open two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tabMessage, "method 'onClick'");
    tabMessage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tabUser, "method 'onClick'");
    tabUser = view;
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
    HomepageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeat unbind fails at the check above.
    this.target = null;

    // Removing each listener stops the tab views from holding the activity through these anonymous
    // listeners.
    tabWork.setOnClickListener(null);
    tabWork = null;
    tabMessage.setOnClickListener(null);
    tabMessage = null;
    tabUser.setOnClickListener(null);
    tabUser = null;
  }
}
