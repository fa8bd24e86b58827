/*
 * Binds AppManageActivity's title bar, title text and list view fields to views found under a root
 * view. unbind nulls those fields so the activity no longer references them.
 */
package com.talvifen.doorapp.view.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;

public class AppManageActivity_ViewBinding implements Unbinder {
  private AppManageActivity target;

  @UiThread
  public AppManageActivity_ViewBinding(AppManageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AppManageActivity_ViewBinding(AppManageActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is of another type. A layout change that
    // drops or retypes one of these views therefore fails at bind time.
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTitleView'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AppManageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail at the null check.
    this.target = null;

    target.mTitleBarView = null;
    target.mTitleView = null;
    target.mListView = null;
  }
}
