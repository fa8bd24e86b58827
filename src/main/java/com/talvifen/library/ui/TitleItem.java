/*
 * Mutable description of one title bar button: whether it shows text or an image, its label, a
 * resource id or Drawable, and its click handler.
 */
package com.talvifen.library.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * 标题栏右侧按钮项
 */
public class TitleItem {
	/**
	 * 按钮类型：文字或图片
	 */
	public enum TitleType {
		TEXT, IMAGE
	}

	/**
	 * Starts as TEXT, so an item whose type is never set is a text button.
	 */
	private TitleType titleType = TitleType.TEXT;
	private String name;
	// 资源ID，0为无
	private int resId;
	private Drawable drawable;
	private View.OnClickListener clickListener;

	public TitleType getTitleType() {
		return titleType;
	}

	public void setTitleType(TitleType titleType) {
		this.titleType = titleType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
