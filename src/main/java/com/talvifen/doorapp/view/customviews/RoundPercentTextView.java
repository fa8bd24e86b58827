/*
 * Draws a circular progress ring inside a TextView. The ring has a wide grey track, a thinner arc
 * that sweeps clockwise from the top in proportion to a 0–100 rate, and an optional title with the
 * rate as a percentage centered inside. All geometry comes from defaultWidth and defaultHeight.
 * These stay zero until a global-layout listener records the first non-zero measured size and
 * triggers a redraw, and setVisibility re-registers that listener while the size is still unknown.
 * setRate and setTitle store their value and invalidate, so onDraw repaints with it.
 */
package com.talvifen.doorapp.view.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

/**
 * 带百分比圆环显示
 */

public class RoundPercentTextView extends TextView {

    private String mTitle;//显示标题
    private int radius;//半径
    /**
     * Arc stroke width in pixels. The XML constructors read it from border_thickness with a 2dp
     * fallback, while the single-argument constructor leaves it at 0.
     */
    private int mBorderThickness = 0;//圆环宽度
    private int defaultColor = 0xFFFF0000;//默认圆环颜色
    private int mBorderColor = 0;//圆环颜色
    /**
     * Inset of the ring from the view edge, set to 2dp by init because it starts at 0. The grey
     * track is drawn this much wider than the arc on each side.
     */
    private int mOutsideRadiusDelta = 0;//圆环向外缩小
    /**
     * Captured once by the layout listener. Drawing uses these instead of getWidth(), so nothing
     * is placed correctly until the listener has run.
     */
    private int defaultWidth = 0;//默认宽度
    private int defaultHeight = 0;//默认高度
    /**
     * The arc is drawn only for 0..100, while the percentage text is drawn for values above -1 and
     * below 101.
     */
    private Float mRate = 0f;//百分比
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Early layout passes can report a width of 0, so the listener stays registered until
            // a non-zero width appears. It then removes itself, and the size is recorded only if
            // none was captured before.
            int temp = getMeasuredWidth();
            if (temp != 0) {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            if (defaultWidth == 0 && temp != 0) {
                defaultWidth = temp;
                defaultHeight = getMeasuredHeight();
                invalidate();
            }
        }
    };
    private Context mContext;

    public RoundPercentTextView(Context context) {
        super(context);
        mContext = context;
        init(mContext);
    }

    public RoundPercentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setCustomAttributes(attrs);
        init(mContext);
    }

    public RoundPercentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomAttributes(attrs);
        init(mContext);
    }

    private void setCustomAttributes(AttributeSet attrs) {
        // Both values must be read before recycle, after which the TypedArray can no longer be
        // used.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RoundPercentImage);
        mBorderThickness = a.getDimensionPixelSize(R.styleable.RoundPercentImage_border_thickness, ViewUtil.dp2px(mContext, 2));
        mBorderColor = a.getColor(R.styleable.RoundPercentImage_border_color, defaultColor);
        a.recycle();
    }

    private void init(Context mContext) {

        if (mOutsideRadiusDelta == 0) {
            mOutsideRadiusDelta = ViewUtil.dp2px(mContext, 2);
        }

        // defaultWidth is still 0 here, so the first layout with a real width fills it.
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view re-arms the listener only while the size is uncaptured. Hiding it
        // removes the listener, so a view first laid out while hidden waits until it is shown.
        if (visibility == View.VISIBLE) {
            if(defaultWidth == 0) {
                ViewTreeObserver vto = getViewTreeObserver();
                vto.addOnGlobalLayoutListener(mGlobalLayoutListener);
            }
        }else{
            getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grey track uses the arc's radius with a stroke widened by 2*delta, then the arc and
        // text are drawn over it. TextView's own onDraw is not called, so only this drawing
        // appears. Example: width 200, thickness 6 and delta 6 give radius 100-3-6 = 91 and a
        // track stroke of 18.
        Paint cPaint = getCroppedRoundPaint();
        cPaint.setColor(getResources().getColor(R.color.ebei_divider_gray));
        cPaint.setStrokeWidth(mBorderThickness + mOutsideRadiusDelta * 2);
        canvas.drawCircle(defaultWidth / 2, defaultHeight / 2, defaultWidth / 2 - mBorderThickness / 2 - mOutsideRadiusDelta, cPaint);
        drawCircleBorder(canvas);

    }

    /**
     * Each call returns a new paint, so callers can change colour, size or style without affecting
     * later draws.
     */
    public Paint getCroppedRoundPaint() {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.ebei_blue));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setPathEffect(null);
        paint.setStrokeWidth(mBorderThickness);
        return paint;
    }

    /**
     * 画圆形边缘
     *
     * @param canvas
     */
    private void drawCircleBorder(Canvas canvas) {
        Paint paint = getCroppedRoundPaint();
        //边缘画笔
        radius = defaultWidth / 2 - mBorderThickness / 2 - mOutsideRadiusDelta;
        // The sweep starts at 270 degrees (12 o'clock) and is truncated to whole degrees. For
        // example, rate 33.3 gives (int)119.88 = 119 degrees.
        if (mRate >= 0 && mRate <= 100) {
            RectF oval = new RectF(defaultWidth / 2 - radius, defaultHeight / 2 - radius, defaultWidth / 2 + radius, defaultHeight / 2 + radius);
            canvas.drawArc(oval, 270f, (int) (mRate * 360f / 100f), false, paint);
        }

        paint.setTextSize(getResources().getDimension(R.dimen.ebei_common_text_size));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.ebei_text_common));

        // Text boxes are the radius minus 10dp wide and centered horizontally. The title box ends
        // at the vertical center, with a height of text height + 10px, so the title sits just
        // above the middle.
        int width = radius - ViewUtil.dp2px(mContext, 10);
        int height = (int) ViewUtil.getTextHeight(paint) + 10;
        RectF textRect = new RectF((defaultWidth - width) / 2,
                defaultHeight / 2 - height,
                (defaultWidth + width) / 2,
                defaultHeight / 2);
        if (!StringUtil.isStringNullOrEmpty(mTitle)) {
            Point titlePoint = ViewUtil.getCenterTextPonit(textRect, paint, mTitle);
            canvas.drawText(mTitle, titlePoint.x, titlePoint.y, paint);
        }

        // With no title the percentage is centered vertically in the ring. With a title it goes in
        // a box starting marginTop below the center. Float concatenation prints 50 as "50.0%".
        if (mRate > -1 && mRate < 101) {
            int marginTop = ViewUtil.dp2px(mContext, 5);
            paint.setColor(getResources().getColor(R.color.ebei_blue));
            paint.setTextSize(getResources().getDimension(R.dimen.ebei_common_small_text_size));
            height = (int) ViewUtil.getTextHeight(paint) + marginTop;
            if (StringUtil.isStringNullOrEmpty(mTitle)) {
                textRect = new RectF((defaultWidth - width) / 2,
                        (defaultHeight - height) / 2,
                        (defaultWidth + width) / 2,
                        (defaultHeight + height) / 2);
                Point ratePoint = ViewUtil.getCenterTextPonit(textRect, paint, mRate + "%");
                canvas.drawText(mRate + "%", ratePoint.x, ratePoint.y, paint);
            } else {
                textRect = new RectF((defaultWidth - width) / 2,
                        defaultHeight / 2 + marginTop,
                        (defaultWidth + width) / 2,
                        defaultHeight / 2 + height + marginTop);
                Point ratePoint = ViewUtil.getCenterTextPonit(textRect, paint, mRate + "%");
                canvas.drawText(mRate + "%", ratePoint.x, ratePoint.y, paint);
            }
        }
    }

    /**
     * A rate outside 0..100 draws no arc, and one at or beyond -1 or 101 also draws no percentage.
     */
    public void setRate(float rate) {
        this.mRate = rate;
        invalidate();
    }

    public void setTitle(String title) {
        this.mTitle = title;
        invalidate();
    }
}
