/*
 * Adapts the pull-to-refresh base to a ListView. The readiness checks look at the first and last
 * visible children and the list padding. When scroll-load is on, a LoadingLayout is added as a
 * list footer, and getFooterLoadingLayout returns it so startLoading updates that view.
 * onScrollStateChanged starts loading when the list stops or flings at its bottom.
 */
package com.talvifen.library.ui.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * 下拉刷新的ListView，可开启滚动到底部自动加载更多
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {
	// 滚动加载时加在列表末尾的尾部
	private LoadingLayout mLoadMoreFooterLayout;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// Set here because this method runs inside the base constructor.
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		super.setScrollLoadEnabled(scrollLoadEnabled);
		// The footer is created once and added as a non-selectable footer view; later calls only
		// change its visibility.
		if (scrollLoadEnabled && mLoadMoreFooterLayout == null) {
			mLoadMoreFooterLayout = new LoadingLayout(getContext(), false);
			getRefreshableView().addFooterView(mLoadMoreFooterLayout, null, false);
		}
		if (mLoadMoreFooterLayout != null) {
			mLoadMoreFooterLayout.setVisibility(scrollLoadEnabled ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected LoadingLayout getFooterLoadingLayout() {
		return isScrollLoadEnabled() ? mLoadMoreFooterLayout : super.getFooterLoadingLayout();
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		// With no adapter, no items or no laid-out children, the list counts as at both edges, so
		// pulling is allowed.
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		// At the top only when position 0 is visible and its top is not scrolled above the top
		// padding.
		return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView listView = getRefreshableView();
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty() || listView.getChildCount() == 0) {
			return true;
		}
		View lastChild = listView.getChildAt(listView.getChildCount() - 1);
		// At the bottom only when the last adapter position is visible and the last child ends
		// within the bottom padding.
		return listView.getLastVisiblePosition() >= adapter.getCount() - 1
				&& lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Both idle and fling count; startLoading's guard stops repeat calls while a load is
		// running.
		if (isScrollLoadEnabled() && scrollState != SCROLL_STATE_TOUCH_SCROLL && isReadyForPullUp()) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
