/*
 * Lets the user pick video, photo or voice capture from a row of labels and shows the matching
 * fragment in media_container. Intent flags decide which modes exist, and each becomes a label
 * view held by a ViewPager exactly one label wide and centred on screen. When a page is selected,
 * the old mode's fragment is removed, the new one is added and isSwitching is set. It stays set
 * until the new fragment calls back through its OnInitializeListener, and further switches are
 * refused meanwhile. Taps beside the pager, flings on the activity and touches on container_mode
 * move the pager, while pinch and single tap reach the camera fragment, and key presses the
 * recorder fragment, only while that mode is active.
 */
package com.talvifen.camera;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.doorapp.view.OnInitializeListener;
import com.talvifen.library.util.ViewUtil;
import com.lvdu.community.R;

import java.util.ArrayList;
import java.util.List;

public class QPIMediaActivity extends FragmentActivity {

	private static final String TAG = "QPIMediaActivity";
	private ViewPager mViewPager;
	private View mModeView;
	private int mLastPositon = 1;

	/**
	 * While true, touches on container_mode are swallowed, and taps, flings and page drags do not
	 * start another switch.
	 */
	private boolean isSwitching;

	private List<MediaMode> mModes;
	/**
	 * Parallel to mModes: the label view at an index belongs to the mode at the same index.
	 */
	private List<View> mModeViews;
	private PagerAdapter mModeAdapter;

	/**
	 * Each fragment is created once and reused; onViewSelected and onViewUnSelected add and remove
	 * these same instances.
	 */
	private QPICameraFragment mCameraFragment;
	private VideoFragment mVideoFragment;
	private MediaRecorderFragment mRecorderFragment;

	private int screenWidth;
	/**
	 * Pixel width of the decoded ebei_camera_start_normal drawable; it sets the width of every
	 * label cell and of the pager.
	 */
	private int itemWidth;

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.ebei_activity_media);
		initView();
		// The page listener is already attached, but if this fires onPageSelected the position
		// equals mLastPositon, so nothing happens; the first fragment is added explicitly below.
		mViewPager.setCurrentItem(mLastPositon);
		// A fragment restored with a recreated activity is dropped, as the mode starts afresh.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.media_container);
		if (restored != null) {
			getSupportFragmentManager().beginTransaction().remove(restored).commit();
		}
		onViewSelected(mModes.get(mLastPositon).getType());
	}

	private void initView() {

		isSwitching = false;

		mModes = new ArrayList<>();

		Intent intent = getIntent();
		MediaMode videoMode = new MediaMode(getString(R.string.ebei_video), MEDIA_MODE_VIDEO);
		MediaMode cameraMode = new MediaMode(getString(R.string.ebei_camera),MEDIA_MODE_CAMERA);
		if (!intent.getBooleanExtra("hideVideo", false)) {
			mModes.add(videoMode);
		}
		if (!intent.getBooleanExtra("hideCamera", false)) {
			mModes.add(cameraMode);
		}
		if (!intent.getBooleanExtra("hideVoice", false)) {
			mModes.add(new MediaMode(getString(R.string.ebei_recording), MEDIA_MODE_VOICE));
		}

		// Starts on the camera whenever it is listed together with another mode, otherwise at 0.
		if (mModes.contains(cameraMode) && mModes.size() > 1) {
			// With no hide flags the list is video, camera, voice and the start index is 1; with
			// only hideVideo it is camera, voice and the index is 0.
			mLastPositon = mModes.indexOf(cameraMode);
		} else {
			mLastPositon = 0;
		}

		mModeViews = new ArrayList<>();
		screenWidth = ViewUtil.getScreenSize(this).widthPixels;
		itemWidth = BitmapFactory.decodeResource(getResources(), R.drawable.ebei_camera_start_normal).getWidth();

		mGestureDetector = new GestureDetector(this, new MyOnGestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(this, mScaleGestureListener);

		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < mModes.size(); i++) {
			View parentView = inflater.inflate(R.layout.ebei_view_media_mode, null);
			ImageView imageView = (ImageView) parentView.findViewById(R.id.iv_dot);
			// Only the starting mode gets the dot and the highlight colour; onPageSelected moves
			// both later.
			imageView.setVisibility(i == mLastPositon ? View.VISIBLE : View.INVISIBLE);
			MediaMode mediaMode = mModes.get(i);
			TextView textView = (TextView) parentView.findViewById(R.id.tv_mode);
			textView.setText(mediaMode.getName());
			if (i == mLastPositon) {
				textView.setTextColor(getResources().getColor(R.color.ebei_camera_mode_text_color));
			}
			parentView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			mModeViews.add(parentView);
		}

		mCameraFragment = new QPICameraFragment();
		mVideoFragment = new VideoFragment();
		mRecorderFragment = new MediaRecorderFragment();

		// Clearing isSwitching when the incoming fragment reports it is initialised reopens mode
		// switching.
		mCameraFragment.setOnInitializeListener(new OnInitializeListener() {
			@Override
			public void onFinished() {
				isSwitching = false;
			}
		});
		
		mVideoFragment.setOnInitializeListener(new OnInitializeListener() {
			@Override
			public void onFinished() {
				isSwitching = false;
			}
		});
		
		mRecorderFragment.setOnInitializeListener(new OnInitializeListener() {
			@Override
			public void onFinished() {
				isSwitching = false;
			}
		});

		mVideoFragment.setIsVideo(true);

		mViewPager = (ViewPager) findViewById(R.id.viewpager_mode);
		mModeView = findViewById(R.id.container_mode);
		// With one mode there is nothing to pick, so the picker is hidden, and onTouchEvent then
		// leaves touches to the default handling.
		if (mModes.size() < 2) {
			mViewPager.setVisibility(View.GONE);
			mModeView.setVisibility(View.GONE);
		}

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewPager.getLayoutParams();
		lp.width = itemWidth;
		// Centres the one-label-wide pager: with screenWidth 1080 and itemWidth 200 the left
		// margin is 440, so the current label spans 440 to 640.
		lp.leftMargin = (screenWidth - itemWidth) / 2;
		mViewPager.setLayoutParams(lp);
		// Keeps every label page instantiated rather than destroying those away from the current
		// item.
		mViewPager.setOffscreenPageLimit(mModes.size());
		mViewPager.setPageMargin(0);

		mModeView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isSwitching) {
					return true;
				} else {
					try {
						// Forwards the raw event unchanged to the pager; a thrown exception is
						// printed and the touch reported as unhandled.
						return mViewPager.dispatchTouchEvent(event);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		});

		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int x = (int) event.getX();
					int i = mViewPager.getCurrentItem();
					// A tap left of the centred cell steps back, and a tap right of it steps
					// forward, by the number of label widths between the tap and the cell, rounded
					// up. With 1080 and 200, x = 300 gives (440 - 300 + 199) / 200 = 1 step back,
					// x = 100 gives 2, and x = 900 gives (900 - 640 + 199) / 200 = 2 steps
					// forward. Results outside the mode list are ignored.
					if (x < (screenWidth - itemWidth) / 2) {
						i -= (((screenWidth - itemWidth) / 2 - x + itemWidth - 1) / itemWidth);
						if (!isSwitching) {
							if (i > -1 && i < mModes.size()) {
								mViewPager.setCurrentItem(i);
							}
						}
					} else if (x > (screenWidth + itemWidth) / 2) {
						i += ((x - (screenWidth + itemWidth) / 2 + itemWidth - 1) / itemWidth);
						if (!isSwitching) {
							if (i > -1 && i < mModes.size()) {
								mViewPager.setCurrentItem(i);
							}
						}
					}
					Log.i(TAG, "onTouch : index = " + i);
				}
				// Returning false lets the pager still handle the same event itself.
				return false;
			}
		});

		mModeAdapter = new MediaViewPager();
		mViewPager.setAdapter(mModeAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				MediaMode mediaMode = mModes.get(position);
				// Re-selecting the current page changes nothing, and a page reached during a switch
				// (the pager dragged directly) is turned back to the active mode. mLastPositon is
				// updated last because the old index is still needed to recolour the old label and
				// remove its fragment.
				if (mLastPositon != position && !isSwitching) {
					if (!isSwitching) {
						isSwitching = true;
					}
					View lastView = mModeViews.get(mLastPositon);
					TextView lastText = (TextView) lastView.findViewById(R.id.tv_mode);
					lastText.setTextColor(getResources().getColor(R.color.ebei_white));
					lastView.findViewById(R.id.iv_dot).setVisibility(View.INVISIBLE);

					View selectView = mModeViews.get(position);
					TextView selectText = (TextView) selectView.findViewById(R.id.tv_mode);
					selectText.setTextColor(getResources().getColor(R.color.ebei_camera_mode_text_color));
					selectView.findViewById(R.id.iv_dot).setVisibility(View.VISIBLE);

					// getItemPosition returns POSITION_NONE, so this makes the pager remove and
					// re-add every label view.
					mModeAdapter.notifyDataSetChanged();
					
					// The old fragment's removal is committed before the new fragment's add, and
					// the transactions run in commit order.
					onViewUnSelected(mModes.get(mLastPositon).getType());
					onViewSelected(mediaMode.getType());
					mLastPositon = position;
				} else if (mLastPositon != position) {
					mViewPager.setCurrentItem(mLastPositon);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * The pages are the prebuilt label views themselves, and an object is matched to its page by
	 * identity.
	 */
	class MediaViewPager extends PagerAdapter {

		@Override
		public int getCount() {
			return mModeViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mModeViews.get(position));
			return mModeViews.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mModeViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity only sees touches that no view consumed; with two or more modes they feed
		// both detectors and are always consumed.
		if (mModes.size() < 2) {
			return super.onTouchEvent(event);
		} else {
			mGestureDetector.onTouchEvent(event);
			mScaleGestureDetector.onTouchEvent(event);
			return true;
		}
	}

	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mModes.get(mLastPositon).getType() == MEDIA_MODE_CAMERA) {
				mCameraFragment.onScale(detector);
			}
			// Returning false keeps the detector accumulating, so each scale factor it reports is
			// measured from the last handled event rather than the previous one.
			return false;
		}

	};

	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int index = mViewPager.getCurrentItem();
			// Only the horizontal distance between down and up counts, and it must exceed 50 px. A
			// finger moving left selects the next mode and one moving right the previous; velocity
			// is ignored.
			if (e1.getX() - e2.getX() > 50) {
				index++;
				if (!isSwitching) {
					if (index > -1 && index < mModes.size()) {
						mViewPager.setCurrentItem(index);
					}
				}
				return false;
			} else if (e1.getX() - e2.getX() < -50) {
				index--;
				if (!isSwitching) {
					if (index > -1 && index < mModes.size()) {
						mViewPager.setCurrentItem(index);
					}
				}
				return false;
			} else {
				return false;
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mModes.get(mLastPositon).getType() == MEDIA_MODE_CAMERA) {
				mCameraFragment.onSingleTapUp(e);
			}
			return false;
		}
	}

	/**
	 * Mode type codes stored in MediaMode and matched by the switches in onViewSelected and
	 * onViewUnSelected.
	 */
	private static final int MEDIA_MODE_VIDEO = 0;
	private static final int MEDIA_MODE_CAMERA = 1;
	private static final int MEDIA_MODE_VOICE = 2;

	/**
	 * equals is not overridden, so contains and indexOf in initView match the exact cameraMode
	 * instance that was added.
	 */
	class MediaMode {
		private String name;
		private int type;

		public MediaMode() {
			super();
		}

		public MediaMode(String name, int type) {
			super();
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In voice mode the fragment's answer is returned and super.onKeyDown is skipped, so back
		// goes through the recorder's exit button.
		if(mModes.get(mLastPositon).getType()==MEDIA_MODE_VOICE){
			return mRecorderFragment.onKeyDown(keyCode, event);
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Each selection is its own committed transaction; an unknown type commits an empty one.
	 */
	private void onViewSelected(int modeType) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		switch (modeType) {
		case MEDIA_MODE_VIDEO:
			ft.add(R.id.media_container, mVideoFragment);
			break;
		case MEDIA_MODE_CAMERA:
			ft.add(R.id.media_container, mCameraFragment);
			break;
		case MEDIA_MODE_VOICE:
			ft.add(R.id.media_container, mRecorderFragment);
			break;
		}
		ft.commit();
	}

	/**
	 * The removal is not put on a back stack, so the fragment is destroyed; for example,
	 * MediaRecorderFragment.onDestroy then stops and releases a running recorder.
	 */
	private void onViewUnSelected(int modeType) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		switch (modeType) {
		case MEDIA_MODE_VIDEO:
			ft.remove(mVideoFragment);
			break;
		case MEDIA_MODE_CAMERA:
			ft.remove(mCameraFragment);
			break;
		case MEDIA_MODE_VOICE:
			ft.remove(mRecorderFragment);
			break;
		}
		ft.commit();
	}

}
