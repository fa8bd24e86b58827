/*
 * A vertical LinearLayout that decorates CommonItemView rows by group: rows sharing a group id are
 * separated by dividers, and the first row of each group shows a header. The last row of each
 * group shows a footer. setData decorates the given rows and appends them, while updateView
 * re-decorates the visible CommonItemView children already present. updateView runs at
 * construction and after each layout pass whose bounds changed. The start/end flag is only read
 * during a decoration pass, so setting it takes effect on the next pass.
 */
package com.talvifen.library.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talvifen.library.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @ Description: 通用ListView
 */
public class CommonListView extends LinearLayout {

    /**
     * Controls the first row's header and the last row's footer; changing it does not trigger a
     * new pass by itself.
     */
    private boolean isShowStartAndEndDivider = true;

    public CommonListView(Context context) {
        super(context);
        initView(context);
    }

    public CommonListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CommonListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommonListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        // Inside the constructor the layout has no children yet, so this pass finds nothing and
        // initData is skipped.
        updateView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a bounds change re-decorates, so rows added without a resize keep their old
        // decoration until then.
        if (changed) {
            updateView();
        }
    }

    public void setData(List<CommonItemView> itemViews) {
        // Existing children are kept and the new rows are appended after them; the grouping only
        // looks at the given list, not at earlier children.
        initData(itemViews, true);
    }

    public void updateView() {
        List<CommonItemView> itemViews = new ArrayList<CommonItemView>();
        // Children are taken in child order; hidden rows and other views are skipped, so "next"
        // and "previous" in initData mean the next and previous visible item row.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == View.VISIBLE && view instanceof CommonItemView) {
                itemViews.add((CommonItemView) view);
            }
        }
        // With no qualifying children nothing is changed.
        if (itemViews.size() > 0) {
            initData(itemViews, false);
        }
    }

    /**
     * Example with group ids A, A, B: row 0 gets a header (first argument follows the flag) and a
     * divider because row 1 is also A. Row 1 gets no header because it matches the previous id;
     * its divider is hidden and its footer shown because row 2 is B. Row 2 gets a header since its
     * id changed; it has no next row, so it gets a footer, hidden again if the flag is false.
     */
    private void initData(List<CommonItemView> itemViews, boolean isAdd) {
        // Holds the previous row's id; the initial value is never compared because position 0
        // takes its own branch.
        String groupIdT = "";
        for (int position = 0; position < itemViews.size(); position++) {
            CommonItemView itemView = itemViews.get(position);
            // The next row's id at the divider check goes through the same StringUtil call, so
            // both sides of each comparison are in the same form.
            String groupId = StringUtil.getDefaultString(itemView.getGroupId());
            if (position == 0) {
                if (isShowStartAndEndDivider) {
                    itemView.setIsHeaderViewVisible(true, true);
                } else {
                    itemView.setIsHeaderViewVisible(false, true);
                }
            } else {
                if (!groupIdT.equals(groupId)) {
                    itemView.setIsHeaderViewVisible(true, false);
                } else {
                    itemView.setIsHeaderViewVisible(false, true);
                }
            }
            boolean isDividerVisible = false;
            // The bounds check stops the last row from reading past the end, so the last row never
            // gets a divider.
            if (position + 1 < itemViews.size() && groupId.equals(StringUtil.getDefaultString(itemViews.get(position + 1).getGroupId()))) {
                isDividerVisible = true;
            }
            itemView.setIsDividerViewVisible(isDividerVisible);
            // A row without a divider ends its group, so it gets the footer.
            if (!isDividerVisible) {
                itemView.setIsFooterViewVisible(true, false);
                // Only the very last row is affected; this call overrides the footer set just
                // above when start/end dividers are off.
                if (position == itemViews.size() - 1 && !isShowStartAndEndDivider) {
                    itemView.setIsFooterViewVisible(false, false);
                }
            }
            groupIdT = groupId;
            // Only setData passes true; updateView rows are already children and must not be added
            // again.
            if (isAdd) {
                addView(itemView);
            }
        }
    }

    public void setIsShowStartAndEndDivider(boolean isShowStartAndEndDivider) {
        this.isShowStartAndEndDivider = isShowStartAndEndDivider;
    }

}
