/*
 * Colors the status bar: on Lollipop and later through the window's status bar color, and on
 * KitKat through a translucent status bar with a colored view placed over it in the content frame.
 * It also reads a bundle flag and lets the root content view fit system windows.
 */
package com.talvifen.library.util.view;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 状态栏适配
 */
public class StatusBarCompat {
	/**
	 * 未指定颜色
	 */
	private static final int INVALID_VAL = -1;
	/**
	 * KitKat透明状态栏下的默认颜色
	 */
	private static final int COLOR_DEFAULT = 0xFF2D8CF0;

	/**
	 * 是否适配状态栏：bundle为空或其中IS_FIT_STATUS_BAR不为false
	 */
	public static boolean setStatusBar(Activity activity, Bundle bundle) {
		// Example: a bundle without the key gives true.
		return bundle == null || bundle.getBoolean("IS_FIT_STATUS_BAR", true);
	}

	public static void compat(Activity activity) {
		compat(activity, INVALID_VAL);
	}

	/**
	 * 设置状态栏颜色：5.0以上直接设置，4.4在内容顶部加一个状态栏高度的色块
	 */
	public static void compat(Activity activity, int statusColor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// With no color given on Lollipop and later, the window is left unchanged.
			if (statusColor != INVALID_VAL) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				activity.getWindow().setStatusBarColor(statusColor);
			}
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// A translucent status bar lets content draw under it, and the added view fills that
			// strip with the color; each call adds one more view.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
			View statusBarView = new View(activity);
			statusBarView.setBackgroundColor(statusColor != INVALID_VAL ? statusColor : COLOR_DEFAULT);
			contentView.addView(statusBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					getStatusBarHeight(activity)));
		}
	}

	/**
	 * 内容根布局留出状态栏位置
	 */
	public static void fitsSystemWindows(Activity activity) {
		ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
		// The first child of the content frame is the view set with setContentView; if there is
		// none, nothing happens.
		View rootView = contentView.getChildAt(0);
		if (rootView != null) {
			rootView.setFitsSystemWindows(true);
		}
	}

	private static int getStatusBarHeight(Activity activity) {
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Returns 0 when the system dimension is not found, which gives a zero-height view.
		return resId > 0 ? activity.getResources().getDimensionPixelSize(resId) : 0;
	}
}
