/*
 * Binds SettingActivity's name text, circular portrait, range text, content layout and title bar
 * to views found under a root, and releases them on unbind.
 */
package com.talvifen.doorapp.view.setting;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.view.customviews.CircleImageView;
import com.talvifen.library.ui.CommonTitleBar;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    // The one-argument form searches the whole window by starting from the decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of a different class throws, and the message
    // names the field.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.viewPortraits = Utils.findRequiredViewAsType(source, R.id.view_portraits, "field 'viewPortraits'", CircleImageView.class);
    target.tvRange = Utils.findRequiredViewAsType(source, R.id.tv_range, "field 'tvRange'", TextView.class);
    target.viewContent = Utils.findRequiredViewAsType(source, R.id.view_content, "field 'viewContent'", LinearLayout.class);
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.viewPortraits = null;
    target.tvRange = null;
    target.viewContent = null;
    target.mTitleBarView = null;
  }
}
