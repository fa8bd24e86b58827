/*
 * Looks up the title bar and the X5WebView of a CordovaBaseActivity by id and stores them in its
 * fields, then nulls them again on unbind. The binding holds the activity reference only between
 * those two calls.
 */
package com.talvifen.doorapp.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;
import org.jeremyup.cordova.x5engine.X5WebView;

public class CordovaBaseActivity_ViewBinding implements Unbinder {
  private CordovaBaseActivity target;

  @UiThread
  public CordovaBaseActivity_ViewBinding(CordovaBaseActivity target) {
    // With no explicit root, lookups search the window's decor view, so the activity's content
    // view must be set before this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CordovaBaseActivity_ViewBinding(CordovaBaseActivity target, View source) {
    this.target = target;

    // Throws, naming the field, if the id is missing or the view is of another type.
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.titleBar, "field 'mTitleBar'", CommonTitleBar.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", X5WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CordovaBaseActivity target = this.target;
    // A second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.webView = null;
  }
}
