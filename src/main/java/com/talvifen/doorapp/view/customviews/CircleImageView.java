/*
 * Draws its drawable as a centre-cropped circle, with an optional fill colour under it and an
 * optional stroked border ring. Width, overlay and colours come from XML attributes, read once in
 * the constructor. onDraw never calls super, so ImageView's own drawing and scaleType are
 * bypassed. A drawable that is not a BitmapDrawable is first rendered into a bitmap by getBitmap.
 */
package com.talvifen.doorapp.view.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talvifen.doorapp.R;

/**
 * 圆形图片(头像)，可带边框
 */
public class CircleImageView extends ImageView {
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private final int mBorderWidth;
    /**
     * When true, the image fills the whole radius and the border paints over its edge; when false,
     * the image circle shrinks by the border width.
     */
    private final boolean mBorderOverlay;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_civ_border_width, 0);
        mBorderOverlay = a.getBoolean(R.styleable.CircleImageView_civ_border_overlay, false);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_civ_border_color, Color.BLACK));
        // civ_fill_color为旧名称，未设circle_background_color时使用
        mBackgroundPaint.setColor(a.getColor(R.styleable.CircleImageView_civ_circle_background_color,
                a.getColor(R.styleable.CircleImageView_civ_fill_color, Color.TRANSPARENT)));
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on its path, which is why onDraw draws the ring at radius minus half
        // the width.
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller padded side, but the centre ignores padding: a 100x80
        // view with no padding gives radius 40 at (50, 40).
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // With border 4 and no overlay, radius 40 gives an image circle of 36.
        float innerRadius = mBorderOverlay ? radius : radius - mBorderWidth;
        // A transparent fill colour skips this draw.
        if (mBackgroundPaint.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(cx, cy, innerRadius, mBackgroundPaint);
        }
        Bitmap bitmap = getBitmap(getDrawable());
        if (bitmap != null && innerRadius > 0) {
            // 按中心裁剪铺满内圆
            float scale = Math.max(innerRadius * 2 / bitmap.getWidth(), innerRadius * 2 / bitmap.getHeight());
            // The larger ratio makes the short side fill the circle: a 200x100 bitmap into a 72
            // diameter scales by max(0.36, 0.72) = 0.72 and becomes 144x72.
            mShaderMatrix.setScale(scale, scale);
            // Centres the scaled bitmap: 144 wide at cx 50 starts at x = -22, so both sides are
            // cropped evenly.
            mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(mShaderMatrix);
            mBitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, innerRadius, mBitmapPaint);
        }
        if (mBorderWidth > 0) {
            // At radius 40 and width 4 the ring is drawn at 38 and covers 36 to 40, just outside a
            // non-overlaid image.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // 其它Drawable(如Glide的过渡动画)画到位图上
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        // If the drawable has no intrinsic size and the view is not yet measured, this returns
        // null and no image is drawn; a new bitmap is rendered on every draw.
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
