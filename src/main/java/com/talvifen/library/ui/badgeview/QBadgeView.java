/*
 * Draws a red rounded count badge over the top-right corner of a target view and lets the user
 * drag it away. bindTarget wraps the target in a FrameLayout sized to the target and stacks this
 * view above it, so the badge covers the target without changing the surrounding layout. Setters
 * update the badge text and offsets, then redraw. onDraw and onTouchEvent both recompute the badge
 * rectangle from that text, the offsets and, during a drag, the finger position. A drag released
 * beyond a fixed distance hides the badge, and each drag step is reported to the listener.
 */
package com.talvifen.library.ui.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talvifen.library.util.ViewUtil;

/**
 * 画在目标View右上角的数字角标，可拖拽消除
 */
public class QBadgeView extends View implements Badge {
	private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBadgeRect = new RectF();
	private final float mPaddingH;
	private final float mPaddingV;
	// 拖拽超过此距离松手即消除
	private final float mDragRange;
	/**
	 * Null means hidden: nothing is drawn and touches pass through.
	 */
	private String mBadgeText;
	private float mOffsetX;
	private float mOffsetY;
	private View mTargetView;
	private OnDragStateChangedListener mDragListener;
	private boolean mDragging;
	private boolean mOutOfRange;
	private float mDownX;
	private float mDownY;
	private float mDragX;
	private float mDragY;

	public QBadgeView(Context context) {
		super(context);
		mBadgePaint.setColor(0xFFE84E40);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(ViewUtil.dp2px(getContext(), 11));
		mPaddingH = ViewUtil.dp2px(getContext(), 5);
		mPaddingV = ViewUtil.dp2px(getContext(), 2);
		mDragRange = ViewUtil.dp2px(getContext(), 60);
	}

	/**
	 * 绑定目标：用一个同尺寸容器替换目标，目标和角标放入容器，角标在上层
	 *
	 * @param targetView 须已有父布局
	 */
	public Badge bindTarget(final View targetView) {
		ViewGroup parent = (ViewGroup) targetView.getParent();
		int index = parent.indexOfChild(targetView);
		ViewGroup.LayoutParams lp = targetView.getLayoutParams();
		parent.removeView(targetView);
		FrameLayout container = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// 容器与目标同尺寸，目标的布局参数改变后容器随之改变
				measureChild(targetView, widthMeasureSpec, heightMeasureSpec);
				int width = targetView.getMeasuredWidth();
				int height = targetView.getMeasuredHeight();
				// The badge is forced to exactly the target's measured size, so its right edge and
				// top line up with the target's.
				QBadgeView.this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				setMeasuredDimension(width, height);
			}
		};
		// The container takes the target's old index and layout params, so siblings and the
		// parent's layout see no change.
		parent.addView(container, index, lp);
		// Inside the container the target keeps only its width and height. Its original margins
		// and other parent-specific params now apply to the container.
		container.addView(targetView, new FrameLayout.LayoutParams(lp.width, lp.height));
		// Added last, the badge is drawn over the target and receives touches first.
		container.addView(this);
		mTargetView = targetView;
		return this;
	}

	@Override
	public Badge setBadgeNumber(int badgeNum) {
		// Example: 0 or -3 hides the badge, 42 shows "42", and 150 shows "99+".
		mBadgeText = badgeNum <= 0 ? null : (badgeNum > 99 ? "99+" : String.valueOf(badgeNum));
		invalidate();
		return this;
	}

	@Override
	public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
		// Offsets move the badge left from the right edge and down from the top. With isDpValue
		// true, a value of 4 becomes 4dp converted to pixels for the screen density.
		mOffsetX = isDpValue ? ViewUtil.dp2px(getContext(), offsetX) : offsetX;
		mOffsetY = isDpValue ? ViewUtil.dp2px(getContext(), offsetY) : offsetY;
		invalidate();
		return this;
	}

	@Override
	public Badge setOnDragStateChangedListener(OnDragStateChangedListener l) {
		mDragListener = l;
		return this;
	}

	/**
	 * 角标宽度，绘制前即可取得
	 */
	public float getBadgeViewWidth() {
		if (mBadgeText == null) {
			return 0;
		}
		// Never narrower than tall, so a one-digit count is a circle and longer text such as "99+"
		// stretches into a pill.
		return Math.max(getBadgeViewHeight(), mTextPaint.measureText(mBadgeText) + mPaddingH * 2);
	}

	/**
	 * 角标高度，绘制前即可取得
	 */
	public float getBadgeViewHeight() {
		if (mBadgeText == null) {
			return 0;
		}
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Text height runs from font ascent to descent, plus vertical padding on both sides;
		// ascent is negative, hence the subtraction.
		return fm.descent - fm.ascent + mPaddingV * 2;
	}

	private void updateBadgeRect() {
		float width = getBadgeViewWidth();
		float height = getBadgeViewHeight();
		float right = getWidth() - mOffsetX;
		float top = mOffsetY;
		// While dragging, the badge is centred on the last touch point instead of sitting at its
		// offset position.
		if (mDragging) {
			right = mDragX + width / 2;
			top = mDragY - height / 2;
		}
		mBadgeRect.set(right - width, top, right, top + height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBadgeText == null) {
			return;
		}
		updateBadgeRect();
		float radius = mBadgeRect.height() / 2;
		canvas.drawRoundRect(mBadgeRect, radius, radius, mBadgePaint);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Shifting the centre by half of ascent plus descent puts the text's visual middle on the
		// rectangle's centre.
		float baseline = mBadgeRect.centerY() - (fm.ascent + fm.descent) / 2;
		canvas.drawText(mBadgeText, mBadgeRect.centerX(), baseline, mTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Recomputed first so the hit test uses the current text and offsets, even if no
				// draw has happened since they changed.
				updateBadgeRect();
				// 只有显示角标且设置了监听时，按在角标上才开始拖拽；否则交给下层的目标
				if (mBadgeText == null || mDragListener == null || !mBadgeRect.contains(event.getX(), event.getY())) {
					return false;
				}
				// Stops scrolling ancestors from taking over the gesture while the badge is
				// dragged.
				getParent().requestDisallowInterceptTouchEvent(true);
				mDragging = true;
				mOutOfRange = false;
				// The reference point is the badge's resting centre, not the touch point, so the
				// drag range counts from where the badge sat.
				mDownX = mBadgeRect.centerX();
				mDownY = mBadgeRect.centerY();
				moveTo(event);
				notifyDragState(OnDragStateChangedListener.STATE_START);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					moveTo(event);
					// Example: with the finger 40dp right of and 50dp below the start, the
					// distance is about 64dp, beyond the 60dp range, so the state is out of range.
					// Moving back within 60dp clears the flag again.
					mOutOfRange = Math.hypot(mDragX - mDownX, mDragY - mDownY) > mDragRange;
					notifyDragState(mOutOfRange ? OnDragStateChangedListener.STATE_DRAGGING_OUT_OF_RANGE
							: OnDragStateChangedListener.STATE_DRAGGING);
				}
				return mDragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mDragging) {
					return false;
				}
				getParent().requestDisallowInterceptTouchEvent(false);
				mDragging = false;
				// Only an UP while out of range dismisses the badge; a CANCEL always returns it to
				// its resting place.
				if (mOutOfRange && event.getActionMasked() == MotionEvent.ACTION_UP) {
					// The badge stays hidden until setBadgeNumber is called again with a positive
					// count.
					mBadgeText = null;
					notifyDragState(OnDragStateChangedListener.STATE_SUCCEED);
				} else {
					notifyDragState(OnDragStateChangedListener.STATE_CANCELED);
				}
				invalidate();
				return true;
			default:
				// Other actions, such as a second finger going down, are not consumed.
				return false;
		}
	}

	private void moveTo(MotionEvent event) {
		mDragX = event.getX();
		mDragY = event.getY();
		invalidate();
	}

	private void notifyDragState(int state) {
		if (mDragListener != null) {
			// targetView is null if bindTarget was never called.
			mDragListener.onDragStateChanged(state, this, mTargetView);
		}
	}
}
