/*
 * Fluent contract for a count badge; each setter returns the badge so calls can be chained.
 */
package com.talvifen.library.ui.badgeview;

import android.view.View;

/**
 * 角标
 */
public interface Badge {
	/**
	 * 设置数字，0时隐藏，大于99显示99+
	 */
	Badge setBadgeNumber(int badgeNum);

	/**
	 * 相对目标右上角的偏移
	 *
	 * @param isDpValue 偏移值是否为dp
	 */
	Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

	/**
	 * 设置拖拽监听，为空时不可拖拽
	 */
	Badge setOnDragStateChangedListener(OnDragStateChangedListener l);

	/**
	 * QBadgeView reports START first. On each move it sends DRAGGING or DRAGGING_OUT_OF_RANGE, and
	 * on release it sends CANCELED or SUCCEED.
	 */
	interface OnDragStateChangedListener {
		int STATE_START = 1;
		int STATE_DRAGGING = 2;
		int STATE_DRAGGING_OUT_OF_RANGE = 3;
		int STATE_CANCELED = 4;
		// 拖出范围后松手，角标消失
		int STATE_SUCCEED = 5;

		void onDragStateChanged(int dragState, Badge badge, View targetView);
	}
}
