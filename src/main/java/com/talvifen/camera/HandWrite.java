/*
 * Loads a photo from a file, draws it scaled to fit the view, and records finger strokes as paths
 * in the photo's own pixel coordinates. setBitmapPath decodes the file and drops old strokes, and
 * updateMatrix keeps mMatrix (photo to view) and its inverse mInverse in step with the photo and
 * the view size. onTouchEvent maps each touch through mInverse before adding it to a path. onDraw
 * draws the same paths through mMatrix, and saveBitmap draws them straight onto a copy of the
 * photo. The listener hears when a stroke begins or the strokes are cleared.
 */
package com.talvifen.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talvifen.doorapp.util.PublicUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo fitted into the view and lets the finger draw on it. Strokes are kept in the
 * photo's own pixels, so saveBitmap writes them at full size.
 */
public class HandWrite extends View {

	/**
	 * onModify fires on each ACTION_DOWN that starts a stroke; onClear fires after clear has
	 * dropped the strokes.
	 */
	public interface OnModifyListener {
		void onModify();

		void onClear();
	}

	private static final int IMAGE_QUALITY = 80;
	private static final float STROKE_DP = 4f;

	private String mBitmapPath;
	private Bitmap mBitmap;
	/**
	 * Strokes in photo pixel coordinates, in drawing order; emptied by setBitmapPath and by clear.
	 */
	private final List<Path> mPaths = new ArrayList<>();
	private Path mCurrentPath;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Maps photo pixels to view pixels; it stays identity until there is both a photo and a
	 * laid-out view size.
	 */
	private final Matrix mMatrix = new Matrix();
	private final Matrix mInverse = new Matrix();
	private OnModifyListener mOnModifyListener;

	public HandWrite(Context context) {
		this(context, null);
	}

	public HandWrite(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnModifyListener(OnModifyListener l) {
		mOnModifyListener = l;
	}

	/**
	 * The strokes are dropped first. If the file can't be opened or decoded, mBitmap stays null,
	 * so nothing is drawn and touches are ignored.
	 */
	public void setBitmapPath(String path) {
		mBitmapPath = path;
		mPaths.clear();
		mBitmap = null;
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			mBitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		updateMatrix();
		invalidate();
	}

	/** Drops every stroke and shows the plain photo again. */
	public void clear() {
		mPaths.clear();
		mCurrentPath = null;
		invalidate();
		if (mOnModifyListener != null) {
			mOnModifyListener.onClear();
		}
	}

	/**
	 * Writes the photo with its strokes as a JPEG under the app folder, by the photo's file name,
	 * and returns that path; null when there is no photo or writing fails.
	 */
	public String saveBitmap() {
		if (mBitmap == null || mBitmapPath == null) {
			return null;
		}
		File file = new File(PublicUtil.getAppFile(getContext()), new File(mBitmapPath).getName());
		OutputStream out = null;
		try {
			// Strokes go onto a mutable ARGB_8888 copy, so mBitmap never holds strokes and every
			// save starts from the plain photo.
			Bitmap result = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(result);
			Paint paint = new Paint(mPaint);
			// The width is in photo pixels so the saved stroke matches what was seen. For example,
			// 4 dp at density 2 is 8 view pixels; with a fit scale of 0.25 that becomes 8 × 4 = 32
			// photo pixels.
			paint.setStrokeWidth(strokeWidth() * imageScale());
			for (Path path : mPaths) {
				canvas.drawPath(path, paint);
			}
			out = new BufferedOutputStream(new FileOutputStream(file));
			if (!result.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, out)) {
				return null;
			}
			out.flush();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	/** Fits the photo into the view, centred, keeping its aspect. */
	private void updateMatrix() {
		mMatrix.reset();
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			// CENTER scales both axes by the smaller ratio and centres the result. A 2000×1000
			// photo in a 1000×1000 view scales by 0.5 and shifts down 250 pixels.
			mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		mMatrix.invert(mInverse);
	}

	/** Photo pixels per view pixel. */
	private float imageScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X] > 0 ? 1f / values[Matrix.MSCALE_X] : 1f;
	}

	private float strokeWidth() {
		return STROKE_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		canvas.save();
		canvas.concat(mMatrix);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		// The canvas is already scaled by mMatrix, so the width is given in photo pixels and shows
		// as strokeWidth view pixels.
		mPaint.setStrokeWidth(strokeWidth() * imageScale());
		for (Path path : mPaths) {
			canvas.drawPath(path, mPaint);
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float[] point = {event.getX(), event.getY()};
		mInverse.mapPoints(point);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mCurrentPath = new Path();
			mCurrentPath.moveTo(point[0], point[1]);
			// The path is listed at once so it shows while being drawn; later moves extend this
			// same object.
			mPaths.add(mCurrentPath);
			if (mOnModifyListener != null) {
				mOnModifyListener.onModify();
			}
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mCurrentPath != null) {
				mCurrentPath.lineTo(point[0], point[1]);
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				mCurrentPath = null;
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}
}
