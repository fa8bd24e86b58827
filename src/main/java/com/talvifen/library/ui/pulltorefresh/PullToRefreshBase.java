/*
 * Implements a pull-to-refresh container that stacks a header LoadingLayout, a content view
 * created by the subclass and a footer LoadingLayout in a vertical LinearLayout. Negative padding
 * hides the header and footer, so scrollY 0 shows only the content: a negative scrollY reveals the
 * header and a positive one reveals the footer. onInterceptTouchEvent decides whether a vertical
 * drag belongs to this layout, using the subclass's isReadyForPullDown and isReadyForPullUp
 * checks. onTouchEvent then scrolls by a damped distance and updates separate pull-down and
 * pull-up states, and on release either starts a refresh or load or animates back. Callers end
 * each cycle with onPullDownRefreshComplete or onPullUpRefreshComplete, which reset the state and
 * scroll back.
 */
package com.talvifen.library.ui.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.library.R;
import com.talvifen.library.util.TimeUtil;

/**
 * 下拉刷新、上拉加载的基类：头部、可刷新视图、尾部纵向排列，头尾用负内边距藏起，拉动时整体滚动露出
 *
 * @param <T> 可刷新的视图
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * 刷新监听
	 */
	public interface OnRefreshListener<V extends View> {
		/**
		 * 下拉松手后刷新
		 */
		void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		/**
		 * 上拉松手或滚动到底部后加载更多
		 */
		void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	/**
	 * These states are shared with LoadingLayout.setState and are tracked separately for pull-down
	 * and pull-up.
	 */
	static final int STATE_RESET = 0;
	static final int STATE_PULL_TO_REFRESH = 1;
	static final int STATE_RELEASE_TO_REFRESH = 2;
	static final int STATE_REFRESHING = 3;
	// 拉动阻尼：手指移动距离与视图移动距离之比
	private static final float OFFSET_RADIO = 2.5f;
	/**
	 * Animation length in milliseconds for smoothScrollTo, also used to delay the refresh callback
	 * until the header is fully shown.
	 */
	private static final int SCROLL_DURATION = 150;

	private T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private LoadingLayout mFooterLayout;
	/**
	 * Set in onSizeChanged and zero before the first size change; these heights are the distance
	 * past which a release triggers refresh or load.
	 */
	private int mHeaderHeight;
	private int mFooterHeight;
	private OnRefreshListener<T> mRefreshListener;
	private boolean mPullRefreshEnabled = true;
	private boolean mPullLoadEnabled = false;
	private boolean mScrollLoadEnabled = false;
	/**
	 * Holds pull-down and pull-up states separately, so a refresh and a load each have their own
	 * REFRESHING guard.
	 */
	private int mPullDownState = STATE_RESET;
	private int mPullUpState = STATE_RESET;
	/**
	 * True once onInterceptTouchEvent has claimed the current gesture; cleared on up or cancel, or
	 * when onTouchEvent finds neither edge ready.
	 */
	private boolean mIsHandledTouchEvent = false;
	/**
	 * Y of the last processed event; onInterceptTouchEvent only updates it after the slop is
	 * exceeded, so small moves add up from the down position.
	 */
	private float mLastMotionY = -1;
	private int mTouchSlop;
	private ValueAnimator mScrollAnimator;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		// Minimum movement in pixels before a drag counts as a pull.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = new LoadingLayout(context, true);
		mFooterLayout = new LoadingLayout(context, false);
		// Called from this constructor before the subclass's field initializers run, so an
		// implementation must not rely on its own instance fields being set.
		mRefreshableView = createRefreshableView(context, attrs);
		// The child order of header, content and footer is what lets the top and bottom negative
		// padding hide exactly the header and the footer.
		addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 创建可刷新的视图
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * 是否已滚动到顶部，可以下拉
	 */
	protected abstract boolean isReadyForPullDown();

	/**
	 * 是否已滚动到底部，可以上拉
	 */
	protected abstract boolean isReadyForPullUp();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 头尾隐藏在可见区域之外，可刷新视图占满本控件
		mHeaderHeight = mHeaderLayout.getMeasuredHeight();
		mFooterHeight = mFooterLayout.getMeasuredHeight();
		// Example: a header of 60px and a footer of 50px give padding -60 and -50; scrolling to
		// -60 then shows the whole header.
		setPadding(0, -mHeaderHeight, 0, -mFooterHeight);
		ViewGroup.LayoutParams lp = mRefreshableView.getLayoutParams();
		// Forces the content to this layout's height so it fills the visible area; the layout
		// request is posted so the new height applies in a later pass instead of during the
		// current size change.
		if (lp.height != h) {
			lp.height = h;
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
		mRefreshListener = refreshListener;
	}

	public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
		mPullRefreshEnabled = pullRefreshEnabled;
	}

	public void setPullLoadEnabled(boolean pullLoadEnabled) {
		mPullLoadEnabled = pullLoadEnabled;
	}

	/**
	 * 滚动到底部时自动加载更多，开启后不再上拉加载
	 */
	public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
		mScrollLoadEnabled = scrollLoadEnabled;
	}

	protected boolean isScrollLoadEnabled() {
		return mScrollLoadEnabled;
	}

	private boolean isPullLoadEnabled() {
		// Scroll-load takes precedence: while it is on, the pull-up gesture stays off even if pull
		// load was enabled.
		return mPullLoadEnabled && !mScrollLoadEnabled;
	}

	/**
	 * 加载更多时显示状态的尾部
	 */
	protected LoadingLayout getFooterLoadingLayout() {
		return mFooterLayout;
	}

	/**
	 * 下拉刷新完成，收起头部
	 */
	public void onPullDownRefreshComplete() {
		// Acts only while refreshing, so repeated or early calls do nothing.
		if (mPullDownState == STATE_REFRESHING) {
			mPullDownState = STATE_RESET;
			mHeaderLayout.setLastUpdatedTime();
			mHeaderLayout.setState(STATE_RESET);
			smoothScrollTo(0);
		}
	}

	/**
	 * 加载更多完成，收起尾部
	 */
	public void onPullUpRefreshComplete() {
		if (mPullUpState == STATE_REFRESHING) {
			mPullUpState = STATE_RESET;
			getFooterLoadingLayout().setState(STATE_RESET);
			// Scrolls back only when the footer is pulled out, so a header showing during a
			// refresh keeps its position.
			if (getScrollY() > 0) {
				smoothScrollTo(0);
			}
		}
	}

	/**
	 * 代码触发下拉刷新：延迟delayMillis后露出头部并回调onPullDownToRefresh
	 *
	 * @param smoothScroll 是否平滑滚出头部
	 */
	public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
		// Runs on the UI thread after the delay; with smoothScroll false the duration is 0, so the
		// header jumps into view and the callback is posted without delay.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				startRefreshing(smoothScroll ? SCROLL_DURATION : 0);
			}
		}, delayMillis);
	}

	private void startRefreshing(int duration) {
		// Guards against a second trigger calling the listener twice for one refresh.
		if (mPullDownState == STATE_REFRESHING) {
			return;
		}
		mPullDownState = STATE_REFRESHING;
		mHeaderLayout.setState(STATE_REFRESHING);
		// Scrolling to -mHeaderHeight shows exactly the full header.
		smoothScrollTo(-mHeaderHeight, duration);
		if (mRefreshListener != null) {
			// 头部滚出后再回调
			postDelayed(new Runnable() {
				@Override
				public void run() {
					mRefreshListener.onPullDownToRefresh(PullToRefreshBase.this);
				}
			}, duration);
		}
	}

	/**
	 * Does not scroll; in scroll-load mode the footer sits inside the list, and in pull mode the
	 * release handler does the scrolling. The state changes even with no listener, and the
	 * callback is posted so it runs after the current event handling.
	 */
	protected void startLoading() {
		if (mPullUpState == STATE_REFRESHING) {
			return;
		}
		mPullUpState = STATE_REFRESHING;
		getFooterLoadingLayout().setState(STATE_REFRESHING);
		if (mRefreshListener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					mRefreshListener.onPullUpToRefresh(PullToRefreshBase.this);
				}
			});
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With both gestures off, the children receive every event.
		if (!mPullRefreshEnabled && !isPullLoadEnabled()) {
			return false;
		}
		int action = event.getActionMasked();
		// Up or cancel ends the gesture, so the claim is dropped for the next one.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsHandledTouchEvent = false;
			return false;
		}
		// Once the gesture is claimed, every later event goes straight to onTouchEvent.
		if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
			return true;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mLastMotionY = event.getY();
			mIsHandledTouchEvent = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float deltaY = event.getY() - mLastMotionY;
			// Moves within the slop are ignored and mLastMotionY keeps the down position, so
			// deltaY grows until it passes the slop.
			if (Math.abs(deltaY) > mTouchSlop) {
				mLastMotionY = event.getY();
				// 已拉出头尾时继续处理；否则顶部下拉或底部上拉才处理
				if (mPullRefreshEnabled && isReadyForPullDown()) {
					// Example: at the top with scrollY 0 and a finger move of +20 (slop 8), the
					// gesture is claimed; a move of -20 is left to the content. When the content
					// is ready at both edges, only this branch runs.
					mIsHandledTouchEvent = getScrollY() < 0 || deltaY > 0;
				} else if (isPullLoadEnabled() && isReadyForPullUp()) {
					mIsHandledTouchEvent = getScrollY() > 0 || deltaY < 0;
				}
			}
		}
		return mIsHandledTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returns false here because this layout only gets events after intercepting a
				// move.
				mLastMotionY = event.getY();
				return false;
			case MotionEvent.ACTION_MOVE:
				float deltaY = event.getY() - mLastMotionY;
				mLastMotionY = event.getY();
				if (mPullRefreshEnabled && isReadyForPullDown()) {
					// Damping example: a finger move of 50px scrolls 20px.
					pullHeaderLayout(deltaY / OFFSET_RADIO);
					return true;
				} else if (isPullLoadEnabled() && isReadyForPullUp()) {
					pullFooterLayout(deltaY / OFFSET_RADIO);
					return true;
				}
				// Neither edge is ready, so the claim is dropped and a later up event will not
				// settle the scroll position.
				mIsHandledTouchEvent = false;
				return false;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// An unclaimed gesture has no pulled position to settle.
				if (!mIsHandledTouchEvent) {
					return false;
				}
				mIsHandledTouchEvent = false;
				if (getScrollY() < 0) {
					// Pulled past the header height: startRefreshing animates to -mHeaderHeight
					// and calls the listener.
					if (mPullDownState == STATE_RELEASE_TO_REFRESH) {
						startRefreshing(SCROLL_DURATION);
					} else {
						// Not far enough: snaps back to 0, or holds the header open if a refresh
						// is already running.
						smoothScrollTo(mPullDownState == STATE_REFRESHING ? -mHeaderHeight : 0);
					}
				} else if (getScrollY() > 0) {
					if (mPullUpState == STATE_RELEASE_TO_REFRESH) {
						// startLoading runs first, so the state check below holds the footer at
						// mFooterHeight while loading.
						startLoading();
					}
					smoothScrollTo(mPullUpState == STATE_REFRESHING ? mFooterHeight : 0);
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * 拉出头部，超过头部高度即为松手刷新
	 */
	private void pullHeaderLayout(float delta) {
		// An upward move that would cross zero clamps at 0 instead of scrolling into the footer,
		// e.g. scrollY -10 and delta -15 give -10 + 15 = 5 >= 0, so it scrolls to 0.
		if (delta < 0 && getScrollY() - delta >= 0) {
			scrollTo(0, 0);
			return;
		}
		// A downward finger move (positive delta) lowers scrollY and reveals the header; the int
		// cast drops fractions, e.g. 2.8 becomes 2.
		scrollBy(0, -(int) delta);
		if (mPullDownState != STATE_REFRESHING) {
			// Example: with a 60px header, scrollY -70 gives 70 > 60, so the state becomes
			// release-to-refresh.
			mPullDownState = -getScrollY() > mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
			mHeaderLayout.setState(mPullDownState);
		}
	}

	/**
	 * 拉出尾部，超过尾部高度即为松手加载
	 */
	private void pullFooterLayout(float delta) {
		// Mirror of the header clamp: a downward move that would cross zero stops at 0 instead of
		// revealing the header.
		if (delta > 0 && getScrollY() - delta <= 0) {
			scrollTo(0, 0);
			return;
		}
		scrollBy(0, -(int) delta);
		if (mPullUpState != STATE_REFRESHING) {
			// Example: with a 50px footer, scrollY 55 gives release-to-load.
			mPullUpState = getScrollY() > mFooterHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
			mFooterLayout.setState(mPullUpState);
		}
	}

	private void smoothScrollTo(int y) {
		smoothScrollTo(y, SCROLL_DURATION);
	}

	private void smoothScrollTo(int y, int duration) {
		// Cancels any running animation so two animators do not set scrollY against each other.
		if (mScrollAnimator != null) {
			mScrollAnimator.cancel();
		}
		// Animates from the current position, so a release partway through a pull continues
		// smoothly.
		mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
		mScrollAnimator.setDuration(duration);
		mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mScrollAnimator.start();
	}

	/**
	 * 头部或尾部的状态视图：箭头、进度条和提示文字
	 */
	protected static class LoadingLayout extends FrameLayout {
		private final boolean isHeader;
		private final View mArrow;
		private final View mProgress;
		private final TextView mHint;
		/**
		 * Only the header has a time view; it stays null for the footer.
		 */
		private TextView mTime;

		/**
		 * isHeader selects the header or footer layout resource and the ids of its arrow, progress
		 * bar and hint.
		 */
		LoadingLayout(Context context, boolean isHeader) {
			super(context);
			this.isHeader = isHeader;
			if (isHeader) {
				LayoutInflater.from(context).inflate(R.layout.ebei_pull_to_refresh_header, this);
				mArrow = findViewById(R.id.pull_to_refresh_header_arrow);
				mProgress = findViewById(R.id.pull_to_refresh_header_progressbar);
				mHint = (TextView) findViewById(R.id.pull_to_refresh_header_hint_textview);
				mTime = (TextView) findViewById(R.id.pull_to_refresh_header_time);
			} else {
				LayoutInflater.from(context).inflate(R.layout.ebei_pull_to_load_footer, this);
				mArrow = findViewById(R.id.pull_to_load_image);
				mProgress = findViewById(R.id.pull_to_load_footer_progressbar);
				mHint = (TextView) findViewById(R.id.pull_to_load_footer_hint_textview);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// 高度总按内容计算，不受父布局剩余空间限制
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		void setState(int state) {
			// While refreshing, the progress bar replaces the arrow.
			boolean refreshing = state == STATE_REFRESHING;
			mProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
			mArrow.setVisibility(refreshing ? View.GONE : View.VISIBLE);
			// 头部箭头向下、尾部向上，到达松手位置时反转
			mArrow.setRotation((isHeader ? 0 : 180) + (state == STATE_RELEASE_TO_REFRESH ? 180 : 0));
			if (refreshing) {
				mHint.setText(R.string.ebei_pull_to_refresh_header_hint_loading);
			} else if (state == STATE_RELEASE_TO_REFRESH) {
				mHint.setText(R.string.ebei_pull_to_refresh_header_hint_ready);
			} else {
				// In the normal state the header and footer use different hint text resources.
				mHint.setText(isHeader ? R.string.ebei_pull_to_refresh_header_hint_normal
						: R.string.ebei_pull_to_refresh_header_hint_normal2);
			}
		}

		void setLastUpdatedTime() {
			// The footer has no time view, so this does nothing there.
			if (mTime != null) {
				mTime.setText(TimeUtil.getCurrentTime("HH:mm"));
			}
		}
	}
}
