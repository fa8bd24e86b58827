/*
 * Sets a MessageActivity's pull-to-refresh list and title bar fields from the views with ids
 * listView and view_title, and clears both on unbind.
 */
package com.talvifen.doorapp.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;

public class MessageActivity_ViewBinding implements Unbinder {
  private MessageActivity target;

  @UiThread
  public MessageActivity_ViewBinding(MessageActivity target) {
    // Searches the decor view, so the activity's layout must already be set when the binding is
    // built.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MessageActivity_ViewBinding(MessageActivity target, View source) {
    this.target = target;

    // The field name and the layout id differ here (mPullToRefreshView, listView), so renaming
    // either means updating this lookup. It fails fast, with the field named, if the view is
    // absent or of another type.
    target.mPullToRefreshView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mPullToRefreshView'", PullToRefreshListView.class);
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageActivity target = this.target;
    // A null target means unbind already ran, so calling it twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPullToRefreshView = null;
    target.mTitleBarView = null;
  }
}
