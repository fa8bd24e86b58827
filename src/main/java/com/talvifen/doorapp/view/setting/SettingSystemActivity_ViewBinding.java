/*
 * Binds a SettingSystemActivity's title bar and list fields to views looked up in a source view,
 * forwards debounced logout-button clicks to its onClick, and reverses both in unbind.
 */
package com.talvifen.doorapp.view.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonListView;
import com.talvifen.library.ui.CommonTitleBar;

public class SettingSystemActivity_ViewBinding implements Unbinder {
  private SettingSystemActivity target;

  private View btnLogout;

  @UiThread
  public SettingSystemActivity_ViewBinding(SettingSystemActivity target) {
    // Searches the window's decor view, so the activity's layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingSystemActivity_ViewBinding(final SettingSystemActivity target, View source) {
    this.target = target;

    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.viewContent = Utils.findRequiredViewAsType(source, R.id.view_content, "field 'viewContent'", CommonListView.class);
    View view;
    // Throws if the id is missing; the string names this binding in that error.
    view = Utils.findRequiredView(source, R.id.btn_logout, "method 'onClick'");
    btnLogout = view;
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
    SettingSystemActivity target = this.target;
    // A second unbind fails here because the first cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBarView = null;
    target.viewContent = null;

    // Detaches the listener, which references the activity, before releasing the view.
    btnLogout.setOnClickListener(null);
    btnLogout = null;
  }
}
