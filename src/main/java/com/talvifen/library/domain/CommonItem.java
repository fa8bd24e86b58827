/*
 * Data object describing one CommonItemView row: title, style, group id, value, hint, a right-hand
 * image button, two click listeners and arrow visibility.
 */
package com.talvifen.library.domain;

import android.view.View;

import com.talvifen.library.ui.CommonItemView;

/**
 * 通用列表项数据，供CommonItemView使用
 */
public class CommonItem {
	private String title;
	private CommonItemView.ItemStyle itemStyle;
	private String groupId;
	private String value;
	private String hint;
	// 右侧图片按钮资源ID，-1为无
	private int drawableId = -1;
	/**
	 * Only getters exist for the image id, the two listeners and the arrow flag, so through this
	 * class they keep -1, null, null and false.
	 */
	private View.OnClickListener imageClickListener;
	private View.OnClickListener viewClickListener;
	private boolean isArrowViewVisible;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public CommonItemView.ItemStyle getItemStyle() {
		return itemStyle;
	}

	public void setItemStyle(CommonItemView.ItemStyle itemStyle) {
		this.itemStyle = itemStyle;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public View.OnClickListener getImageClickListener() {
		return imageClickListener;
	}

	public View.OnClickListener getViewClickListener() {
		return viewClickListener;
	}

	public boolean isArrowViewVisible() {
		return isArrowViewVisible;
	}
}
