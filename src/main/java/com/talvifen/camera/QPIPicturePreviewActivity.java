/*
 * Shows a captured picture in a HandWrite view for drawing on, then hands a result code and the
 * picture path back to the caller. setupViews reads the path from the intent, wires four buttons
 * to one click listener, and starts an orientation listener that turns the buttons instead of the
 * layout. Every button path ends in done: keeping results save the edited bitmap and append its
 * path to a ';'-separated list under PHOTOS_KEY, others delete the file. getPictureCount reads the
 * same list to number the picture.
 */
package com.talvifen.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.lvdu.community.R;

import java.io.File;

public class QPIPicturePreviewActivity extends BaseActivity {

	public static final String TAG = "QPIPicturePreviewActivity";

	/**
	 * Custom result codes alongside RESULT_OK and RESULT_CANCELED; done treats RESULT_NEXT like
	 * RESULT_OK and RESULT_RECAPURE like a cancel.
	 */
	public static final int RESULT_NEXT = 281;
	public static final int RESULT_RECAPURE = 282;

	private static final int IMAGE_QUALITY = 80;

	/**
	 * Joins saved paths in the PHOTOS_KEY preference string, e.g. 'a.jpg;b.jpg'.
	 */
	public static final String FILE_PATH_SEPARATOR = ";";

	private ImageView start;
	private ImageView clear;
	private ImageView delete;
	private View use;
	private TextView useCount;
	/**
	 * Replaced in done by the path saveBitmap returns.
	 */
	private String picPath = null;
	private HandWrite handWrite = null;
	private boolean saveresult = false;

	private String mRepairOrderCode, mLocationName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		// A null bundle is replaced first so putBoolean has a target, and the flag goes in before
		// super.onCreate so the superclass receives it.
		savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_media_picture_preview);
		setupViews();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void setupViews() {
		Intent intent = getIntent();
		if (intent != null) {
			picPath = intent.getStringExtra("bitmap path extra");
			mRepairOrderCode = intent.getStringExtra("repairOrderCode");
			mLocationName = intent.getStringExtra("locationName");
		}
		// Without a path there is nothing to show, so the caller gets RESULT_CANCELED and no views
		// are set up.
		if (StringUtil.isStringNullOrEmpty(picPath)) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		handWrite = (HandWrite) findViewById(R.id.handwrite);
		handWrite.setBitmapPath(picPath);
		// The callbacks use the clear field, assigned further down; they show the clear button
		// once the picture is drawn on and hide it when the drawing is cleared.
		handWrite.setOnModifyListener(new HandWrite.OnModifyListener() {

			@Override
			public void onModify() {
				Log.i(TAG, "setOnModifyListener : onModify()");
				clear.setVisibility(View.VISIBLE);
			}

			@Override
			public void onClear() {
				Log.i(TAG, "setOnModifyListener : onClear()");
				clear.setVisibility(View.INVISIBLE);
			}
		});
		start = (ImageView) findViewById(R.id.start);
		clear = (ImageView) findViewById(R.id.ivDelete);
		delete = (ImageView) findViewById(R.id.exit);
		use = findViewById(R.id.view_use);
		useCount = (TextView) findViewById(R.id.use_count);
		start.setEnabled(true);
		use.setEnabled(true);

		start.setImageResource(R.drawable.ebei_camera_recapture_selector);

		clear.setImageResource(R.drawable.ebei_camera_clear_selector);

		delete.setImageResource(R.drawable.ebei_camera_delete_selector);

		// size the clickable area to match the "use" image
		View useImage = findViewById(R.id.use);
		// measure(0, 0) passes UNSPECIFIED specs, giving the image's natural size before any
		// layout pass.
		useImage.measure(0, 0);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) use.getLayoutParams();
		lp.width = useImage.getMeasuredWidth();
		lp.height = useImage.getMeasuredHeight();
		use.setLayoutParams(lp);

		// Nothing is drawn yet, so there is nothing to clear.
		clear.setVisibility(View.INVISIBLE);
		use.setVisibility(View.VISIBLE);
		useCount.setVisibility(View.VISIBLE);

		findViewById(R.id.ivSetting).setVisibility(View.GONE);
		findViewById(R.id.ivFlashSetting).setVisibility(View.GONE);

		start.setOnClickListener(mOnClickListener);
		clear.setOnClickListener(mOnClickListener);
		use.setOnClickListener(mOnClickListener);
		delete.setOnClickListener(mOnClickListener);

		// Disabled again in onDestroy.
		mOrientationEventListener = new MyOrientationEventListener(this);
		mOrientationEventListener.enable();

		useCount.setText(getPictureCount() + "");
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			case R.id.start:
				// Both save buttons are disabled before done runs so a second tap cannot save and
				// append the picture twice.
				start.setEnabled(false);
				use.setEnabled(false);
				onBtnNextClicked(v);
				break;
			case R.id.exit:
				onBtnRecaptureClicked(v);
				break;
			case R.id.view_use:
				start.setEnabled(false);
				use.setEnabled(false);
				onBtnConfirmClicked(v);
				break;
			case R.id.ivDelete:
				onClearClick(v);
				break;
			default:
				break;
			}
		}
	};

	public void onBtnBackClicked(View v) {
		done(RESULT_CANCELED);
	}

	public void onBtnConfirmClicked(View v) {
		done(RESULT_OK);
	}

	public void onBtnNextClicked(View v) {
		done(RESULT_NEXT);
	}

	public void onBtnRecaptureClicked(View v) {
		done(RESULT_RECAPURE);
	}

	public void onBtnCancelClicked(View v) {
		done(RESULT_CANCELED);
	}

	public void onClearClick(View v) {
		handWrite.clear();
		clear.setVisibility(View.INVISIBLE);
	}

	/**
	 * If saveBitmap yields no path the method returns without setting a result, so the activity
	 * stays open. The caller gets the final path under 'bitmap path extra' for every code that
	 * reaches the end.
	 */
	private void done(int resultCode) {
		if (RESULT_OK == resultCode || RESULT_NEXT == resultCode) {
			picPath = handWrite.saveBitmap();
			if (StringUtil.isStringNullOrEmpty(picPath)) {
				return;
			}
			String filePaths = SPManager.getInstance(this)
					.get("PHOTOS_KEY", "");
			if (!StringUtil.isStringNullOrEmpty(filePaths)) {
				// E.g. 'a.jpg' plus 'b.jpg' becomes 'a.jpg;b.jpg'; an empty list takes the path
				// alone, so it never starts with a separator.
				filePaths += FILE_PATH_SEPARATOR + picPath;
			} else {
				filePaths = picPath;
			}
			SPManager.getInstance(this).put("PHOTOS_KEY",
					filePaths);
		} else {
			File f = new File(picPath);
			if (f.exists()) {
				try {
					f.delete();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("bitmap path extra", picPath);
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * Returns one more than the number of stored paths: empty gives 1, 'a.jpg' gives 2,
	 * 'a.jpg;b.jpg' splits into two parts and gives 3.
	 */
	private int getPictureCount() {
		int count = 1;
		String filePaths = SPManager.getInstance(this).get(
				"PHOTOS_KEY", "");
		if (!StringUtil.isStringNullOrEmpty(filePaths)) {
			if (filePaths.contains(FILE_PATH_SEPARATOR)) {
				String[] paths = filePaths.split(FILE_PATH_SEPARATOR);
				count = paths.length + 1;
			} else {
				count = 2;
			}
		}
		return count;
	}

	private boolean mCurrentOrient = false;
	private boolean mScreenProtrait = true;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Last reading that turned the buttons; the landscape branch compares against it to catch a
	 * flip between the two landscape sides.
	 */
	private int mLastRotation;

	@SuppressLint("NewApi")
	class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int rotation) {
			// Readings of 0–45, 135–225 and 315 up count as portrait and reset the buttons to 0
			// degrees; ORIENTATION_UNKNOWN (-1), reported while the device lies flat, matches
			// neither branch.
			if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315) || ((rotation >= 135) && (rotation <= 225))) {
				mCurrentOrient = true;
				if (mCurrentOrient != mScreenProtrait) {
					mScreenProtrait = mCurrentOrient;
					Log.i(TAG, "竖屏");
					PublicUtil.setRotation(start, 0);
					PublicUtil.setRotation(clear, 0);
					PublicUtil.setRotation(delete, 0);
					PublicUtil.setRotation(use, 0);
					mLastRotation = rotation;
				}
			} else if (((rotation > 45) && (rotation < 135)) || ((rotation > 225) && (rotation < 315))) {
				mCurrentOrient = false;
				// A jump over 90 re-rotates even within landscape: going from 80 to 270 differs by
				// 190, so the buttons turn from 270 to 90 degrees.
				if (Math.abs(mLastRotation - rotation) > 90 || (mCurrentOrient != mScreenProtrait)) {
					mScreenProtrait = mCurrentOrient;
					Log.i(TAG, "横屏");
					int degree = 90;
					// Readings 46–134 give 270 degrees, 226–314 give 90.
					if (rotation < 135) {
						degree = 270;
					}
					PublicUtil.setRotation(start, degree);
					PublicUtil.setRotation(clear, degree);
					PublicUtil.setRotation(delete, degree);
					PublicUtil.setRotation(use, degree);
					mLastRotation = rotation;
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is reported as not handled and never reaches super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
