/*
 * Builds a full-width bottom sheet of text options with a cancel button. Callers must run builder
 * first, since it inflates the layout and creates the Dialog that setCancelable,
 * setCanceledOnTouchOutside and show use. Options added with addSheetItem are only stored until
 * show turns them into TextViews. Tapping an option calls its listener with the option's 1-based
 * position and then dismisses the dialog.
 */
package com.talvifen.library.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项菜单，选项序号从1开始
 */
public class ActionSheetDialog {
	/**
	 * 选项超过此数时内容区限制为半屏高度并可滚动
	 */
	private static final int MAX_ITEMS = 7;

	private Context context;
	private Dialog dialog;
	private ScrollView sLayoutContent;
	private LinearLayout lLayoutContent;
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.ebei_toast_view_actionsheet, null);
		// A minimum width equal to the screen width makes the sheet span the display.
		view.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		sLayoutContent = (ScrollView) view.findViewById(R.id.sLayout_content);
		lLayoutContent = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses; no listener is told.
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.EbeiActionSheetDialogStyle);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// Gravity left and bottom with zero x and y pins the window to the bottom-left corner.
		dialogWindow.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.x = 0;
		lp.y = 0;
		dialogWindow.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/**
	 * @param strItem  选项文字
	 * @param color    选项文字颜色，为空时蓝色
	 * @param listener 选项点击监听
	 */
	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	/**
	 * 添加选项视图，单项用整块背景，多项按首、中、尾区分背景
	 */
	private void setSheetItems() {
		int size = sheetItemList.size();
		// With no options, only the cancel button appears.
		if (size == 0) {
			return;
		}
		// With 7 or more options, the scroll area is fixed at half the screen height, for example
		// 960px on a 1920px-high display, and scrolls. Fewer options keep the layout's own height.
		if (size >= MAX_ITEMS) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayoutContent.getLayoutParams();
			params.height = context.getResources().getDisplayMetrics().heightPixels / 2;
			sLayoutContent.setLayoutParams(params);
		}
		int itemHeight = ViewUtil.dp2px(context, 45);
		for (int i = 1; i <= size; i++) {
			// Copied to a final local so each click listener reports its own position.
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i - 1);
			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setGravity(Gravity.CENTER);
			// Example for three options: top, middle and bottom backgrounds; a lone option uses
			// the single background.
			if (size == 1) {
				textView.setBackgroundResource(R.drawable.ebei_actionsheet_single_selector);
			} else if (i == 1) {
				textView.setBackgroundResource(R.drawable.ebei_actionsheet_top_selector);
			} else if (i < size) {
				textView.setBackgroundResource(R.drawable.ebei_actionsheet_middle_selector);
			} else {
				textView.setBackgroundResource(R.drawable.ebei_actionsheet_bottom_selector);
			}
			// A null color falls back to blue.
			SheetItemColor color = sheetItem.color == null ? SheetItemColor.Blue : sheetItem.color;
			textView.setTextColor(color.getColor());
			LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
			// 项间留1px露出底色作分隔线
			itemParams.topMargin = i > 1 ? 1 : 0;
			textView.setLayoutParams(itemParams);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener is allowed, and the dialog still closes.
					if (sheetItem.itemClickListener != null) {
						sheetItem.itemClickListener.onClick(index);
					}
					dialog.dismiss();
				}
			});
			lLayoutContent.addView(textView);
		}
	}

	public void show() {
		// Item views are created here, so options added after show do not appear in the open
		// dialog.
		setSheetItems();
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		/**
		 * @param which 选项序号，从1开始
		 */
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		OnSheetItemClickListener itemClickListener;
		SheetItemColor color;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		/**
		 * Opaque ARGB values passed straight to setTextColor.
		 */
		Blue(0xFF2D8CF0), Red(0xFFE64340);

		private final int color;

		SheetItemColor(int color) {
			this.color = color;
		}

		public int getColor() {
			return color;
		}
	}
}
