/*
 * Runs a camera screen inside a fragment: it asks for camera permission, opens a camera into the
 * QPICameraPreview surface, and saves each shot as a rotated JPEG in the app folder before handing
 * its path to QPIPicturePreviewActivity. A shutter tap only sets shouldTakePhoto and posts
 * REQUEST_AUTO_FOCUS to the handler, and the shot is taken from the focus callback, or directly
 * when auto focus is missing or fails. A Timer keeps posting focus requests while the camera is
 * open. The picture size level and flash mode are kept in SPManager, and so is the ";"-joined
 * photo list read under "PHOTOS_KEY", which is returned to the calling activity and cleared on
 * every exit path. Calls need the order onCreateView, permission grant, then onResume, because the
 * camera is opened only once isGranted is true.
 */
package com.talvifen.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.util.permission.DialogHelper;
import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.doorapp.view.OnInitializeListener;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.lvdu.community.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(9)
public class QPICameraFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "QPICameraActivity";
	/**
	 * Used twice: as the camera's "jpeg-quality" parameter and as the quality passed to
	 * Bitmap.compress for the saved file.
	 */
	private static final int IMAGE_QUALITY = 80;
	/**
	 * Serves both as a handler message code that opens the picture preview and as the request code
	 * matched in onActivityResult.
	 */
	private static final int REQUEST_PREVIEW = 2321;
	private static final int REQUEST_AUTO_FOCUS = 2322;
	private static final int ROTATION_ORIGI = 0;
	/**
	 * Delay in milliseconds between one focus request and the next one the Timer posts.
	 */
	private static final int AUTO_FOCUS_DELAY = 3600;
	public static final String BITMAP_PATH_EXTRA = "bitmap path extra";

	public static final String PICTURE_SIZE_SETTING = "PICTURE_SIZE_SETTING";
	/**
	 * Stored under PICTURE_SIZE_SETTING to pick a level among the usable sizes; positions 0, 1 and
	 * 2 of the settings list map to these three values.
	 */
	public static final int _LOW_ = 258;
	public static final int _MID_ = 259;
	public static final int _HIGH_ = 260;
	private QPICameraPreview mPreview;

	private String picturePath;
	private Context mContext;

	/**
	 * Set from Camera.getNumberOfCameras() in setupViews, before any camera is opened.
	 */
	int numberOfCameras;
	int cameraCurrentlyLocked;

	// Camera id, initially the back-facing camera
	int defaultCameraId;

	/**
	 * Sizes last chosen by setUpCurrentPreviewSize or setupCurrentSize; they stay null until a
	 * camera with size lists has been set up.
	 */
	Camera.Size currentPictureSize = null;
	Camera.Size currentPreviewSize = null;
	Camera mCamera;

	private View start = null;
	private ImageView ivFlashLightSetting;
	private View exit;
	private View topView = null;
	private Timer focusTimer = null;
	private View use;
	private TextView useCount;
	private View delete;
	private ImageView mImageView = null;
	private ImageView ivSettingSetting;
	private OnInitializeListener mInitializeListener;
	private Bitmap bitmap;
	private SurfaceHolder holder;
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * True from a shutter tap until a picture is requested; whichever comes first, the focus
	 * callback or the handler's no-autofocus path, takes the shot and clears it.
	 */
	private boolean shouldTakePhoto = false;
	private final String FLASH_LIGHT_SETTING = "FLASH_LIGHT_SETTING";
	private String[] settingLevels = null;
	private ListView mListView;
	private PopupWindow popupWindow = null;
	private ViewGroup mContentView;
	private String mRepairOrderCode;
	private String locationName;
	/**
	 * Gate for every camera action: onResume, tap and pinch do nothing with the camera until the
	 * permission callback sets it.
	 */
	private boolean isGranted = false;

	private List<Camera.Size> mSupporttedPreviewSize = null;
	private List<Camera.Size> mSupporttedPictureSize = null;

	/**
	 * UI rotation in degrees (0, 90 or 270) applied to the buttons and subtracted from the sensor
	 * orientation when a saved picture is rotated.
	 */
	private float mCurrentRotation;
	/**
	 * Set when autoFocus is started and cleared by its callback, by onPause, by a delete, by a
	 * returning preview, or by a failed focus attempt.
	 */
	private boolean isFocusing = false;
	private boolean zoomToastShown = false;
	private float mScaleFactor = 1.0f;

	float startLenth = 0.0f;
	float endLenth;
	private OrientationEventListener mOrientationEventListener;

	/**
	 * Created with no Looper argument, so messages run on the thread that built the fragment; the
	 * Timer thread posts here instead of touching the camera itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (REQUEST_PREVIEW == what) {
				goCameraPreview();
			} else if (REQUEST_AUTO_FOCUS == what) {
				if (mCamera != null) {
					try {
						Parameters parameters = mCamera.getParameters();
						List<String> supportedFocusMode = parameters.getSupportedFocusModes();
						if (null != supportedFocusMode && supportedFocusMode.contains(Parameters.FOCUS_MODE_AUTO)) {
							// Only one autoFocus runs at a time; a request arriving while one is
							// pending starts none, and the pending callback handles any waiting
							// shot.
							if (!isFocusing) {
								isFocusing = true;
								mCamera.autoFocus(autoFocusCb);
							}
							// This re-arms the cycle: AUTO_FOCUS_DELAY ms after a request,
							// another REQUEST_AUTO_FOCUS arrives, so focusing repeats while the
							// camera is open, also after a request that found a focus pending.
							TimerTask task = new MyTimerTask();
							focusTimer.schedule(task, AUTO_FOCUS_DELAY);
							return;
						}
					} catch (RuntimeException e) {
						isFocusing = false;
						e.printStackTrace();
					} catch (Exception ex) {
						isFocusing = false;
						ex.printStackTrace();
					}

					// Reached when the camera has no FOCUS_MODE_AUTO or focusing threw: a pending
					// shot is taken at once, unfocused, and no new Timer task is scheduled.
					if (shouldTakePhoto) {
						isFocusing = false;
						takePhoto();
						shouldTakePhoto = false;
					}
				}
			}
		}
	};
	private boolean mCurrentOrient = false;
	/**
	 * Tracks whether the device was last seen held upright; the orientation listener compares each
	 * reading against it to act only on changes.
	 */
	private boolean mScreenProtrait = true;

	public void setOnInitializeListener(OnInitializeListener l) {
		mInitializeListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mRepairOrderCode = getActivity().getIntent().getStringExtra("repairOrderCode");
		locationName = getActivity().getIntent().getStringExtra("locationName");
		View view = LayoutInflater.from(mContext).inflate(R.layout.ebei_activity_media_camera, null);
		setupViews(view);
		setupFlashSettingLayout();
		mGestureDetector = new GestureDetector(mContext, mGestureDetectorListener);
		mScaleDetector = new ScaleGestureDetector(mContext, mScaleGestureListener);
		// The listener is enabled here and disabled only in onDestroy, so button rotation follows
		// the device for the whole life of the view.
		mOrientationEventListener = new MyOrientationEventListener(mContext);
		mOrientationEventListener.enable();
		// The camera is not opened here; a grant either arrives before onResume and is used there,
		// or later and calls onResume itself.
		doPermission();
		return view;
	}

	/**
	 * Requests the camera permission group and loops until it is granted or the user leaves: a
	 * plain denial asks again at once, while a denial for good shows the app settings dialog, and
	 * dismissing that dialog asks again unless its cancel button finished the activity first.
	 */
	private void doPermission() {
		PermissionUtils.permission("android.permission-group.CAMERA")
				.rationale(new PermissionUtils.OnRationaleListener() {
					@Override
					public void rationale(PermissionUtils permissionUtils,
										  PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
						DialogHelper.showRationaleDialog(permissionUtils, shouldRequest, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((Activity) mContext).finish();
							}
						});
					}
				}).callback(new PermissionUtils.FullCallback() {
					// Set by the settings dialog's cancel button so the dismiss that follows does
					// not start another request on a finishing activity.
					private boolean isCancel;
					@Override
					public void onGranted(List<String> permissionsGranted) {
						Log.d("onGranted:" + permissionsGranted.toString());
						isGranted = true;
						if (mCamera == null) {
							// Calls onResume directly so the camera opens without waiting for
							// another lifecycle pass; the null check keeps an open camera from
							// being reopened.
							onResume();
						}
					}

					@Override
					public void onDenied(List<String> permissionsDeniedForever,
										 List<String> permissionsDenied) {
						Log.d("onDenied:permissionsDeniedForever = " + permissionsDeniedForever.toString()
								+ ", permissionsDenied = " + permissionsDenied);
						if (!permissionsDeniedForever.isEmpty()) {
							List<String> permissions = new ArrayList<>();
							permissions.addAll(permissionsDeniedForever);
							permissions.addAll(permissionsDenied);
							DialogHelper.showOpenAppSettingDialog(permissions, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									isGranted = false;
									if(!isCancel) {
										doPermission();
									}
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									isCancel = true;
									((Activity) mContext).finish();
								}
							});
						} else {

							// No permission was denied for good, so the request is simply repeated
							// and the system dialog shows again.
							isGranted = false;
							doPermission();
						}
					}
				}).request();
	}

	/**
	 * Binds the buttons to this fragment as click listener, sets their starting rotation and picks
	 * the back-facing camera to open.
	 */
	private void setupViews(View view) {
		mCurrentRotation = ROTATION_ORIGI;

		mPreview = (QPICameraPreview) view.findViewById(R.id.surfaceview);
		start = view.findViewById(R.id.start);
		topView = view.findViewById(R.id.view_top);
		start.setOnClickListener(this);
		PublicUtil.setRotation(start, mCurrentRotation);

		ivFlashLightSetting = (ImageView) view.findViewById(R.id.ivFlashSetting);
		PublicUtil.setRotation(ivFlashLightSetting, mCurrentRotation);

		use = view.findViewById(R.id.view_use);
		useCount = (TextView) view.findViewById(R.id.use_count);
		PublicUtil.setRotation(use, mCurrentRotation);
		use.setOnClickListener(this);
		View useImage = view.findViewById(R.id.use);
		// The use button is sized to the measured size of its image so its count badge lays out
		// around that image.
		useImage.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) use.getLayoutParams();
		lp.width = useImage.getMeasuredWidth();
		lp.height = useImage.getMeasuredHeight();
		use.setLayoutParams(lp);

		delete = view.findViewById(R.id.ivDelete);
		PublicUtil.setRotation(delete, mCurrentRotation);
		delete.setOnClickListener(this);

		mImageView = (ImageView) view.findViewById(R.id.imageview);
		ivSettingSetting = (ImageView) view.findViewById(R.id.ivSetting);
		exit = view.findViewById(R.id.exit);

		numberOfCameras = Camera.getNumberOfCameras();
		settingLevels = getResources().getStringArray(R.array.ebei_camera_setting_levels);

		CameraInfo cameraInfo = new CameraInfo();

		// The loop keeps overwriting defaultCameraId, so it ends on the last back-facing id; with
		// no back-facing camera it stays 0.
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
				defaultCameraId = i;
			}
		}

		ivSettingSetting.setOnClickListener(this);
		ivFlashLightSetting.setOnClickListener(this);
		exit.setOnClickListener(this);

		// Both detectors see every touch, and returning false leaves the event to the preview view
		// as well.
		mPreview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				mScaleDetector.onTouchEvent(event);
				return false;
			}
		});

	}

	/**
	 * Euclidean distance between the first two pointers, so the event must carry at least two; for
	 * pointers at (0,0) and (3,4) it returns 5.
	 */
	public float distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without permission nothing is opened; the grant callback calls this method again later.
		if (isGranted) {
			// Passing true releases any camera still held before a new one is opened.
			initCamera(true);
			if (mInitializeListener != null) {
				mInitializeListener.onFinished();
			}
			if (mCamera != null) {
				try {
					mCamera.startPreview();
				} catch (Exception e) {

				}
				// Starts the focus cycle: the first request arrives AUTO_FOCUS_DELAY ms after
				// resume, and the handler schedules each next one. onPause nulls the cancelled
				// Timer, so a fresh one is made here.
				TimerTask task = new MyTimerTask();
				if (null == focusTimer) {
					focusTimer = new Timer();
				}
				focusTimer.schedule(task, AUTO_FOCUS_DELAY);
			}
		}
	}

	/**
	 * Degrees to pass to setDisplayOrientation so the preview appears upright for the current
	 * display rotation. For a back camera with sensor orientation 90 on a display at ROTATION_90
	 * it gives (90-90+360)%360 = 0; for a front camera at 270 on ROTATION_0 it gives 270, then
	 * (360-270)%360 = 90 to undo the mirror.
	 */
	private int getCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;

		default:
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}

	/**
	 * Opens the camera that defaultCameraId names, takes its sorted preview and picture size lists
	 * from the preview view, sets the display orientation and applies sizes and flash through
	 * setUpCurrentPreviewSize.
	 */
	private void initCamera(boolean shouldRecycle) {
		if (shouldRecycle) {
			recycle();
		}

		if (mCamera == null) {
			try {
				// Opens the camera defaultCameraId names, so a reopened screen keeps the one a
				// switch chose. On failure the fragment stays without a camera, and callers check
				// mCamera for null.
				mCamera = Camera.open(defaultCameraId);
			} catch (Exception e) {
				// Clears any half-opened state; mCamera is normally still null here because the
				// open itself threw.
				recycle();
				return;
			}

			if (mCamera != null) {
				// The display orientation is computed from defaultCameraId, the id just opened:
				// the last back-facing camera from setupViews, or the one a switch tap chose.
				cameraCurrentlyLocked = defaultCameraId;
				// The preview view must get the camera first, since its size lists are read right
				// after.
				mPreview.setCamera(mCamera);
				// 设置Preview的分辨率
				mSupporttedPreviewSize = mPreview.mSupportedPreviewSizes;
				// Both lists are sorted in place by ascending area, which the index rules in
				// setUpCurrentPreviewSize rely on.
				sortSize(mSupporttedPreviewSize);
				mSupporttedPictureSize = mPreview.mSupportedPictureSizes;
				sortSize(mSupporttedPictureSize);

				mCamera.setDisplayOrientation(getCameraDisplayOrientation(getActivity(), cameraCurrentlyLocked, mCamera));
				setUpCurrentPreviewSize();

			}
		}
	}

	/**
	 * Chooses preview and picture sizes from the sorted lists and applies them with JPEG format,
	 * quality and the stored flash mode. It first prefers sizes listed as both preview and picture
	 * sizes, so the two match exactly.
	 */
	public void setUpCurrentPreviewSize() {

		List<Size> sizes = new ArrayList<>();
		if (mSupporttedPreviewSize != null) {
			for (int i = 0; i < mSupporttedPreviewSize.size(); i++) {
				Size size = mSupporttedPreviewSize.get(i);
				// Camera.Size.equals compares width and height, so this keeps the preview sizes
				// that also appear as picture sizes, in ascending area.
				if (mSupporttedPictureSize.contains(size)) {
					sizes.add(size);
				}
			}
		}

		List<Size> pictureSizes = new ArrayList<>();
		// Fallback when no size is shared: each preview size is paired with the first, and so
		// smallest, picture size of the same aspect ratio, kept in parallel lists. For 640x480
		// against 1600x1200 the cross products 640*1200 and 480*1600 are both 768000, so they
		// pair.
		if (sizes.size() == 0 && mSupporttedPreviewSize != null) {
			for (int i = 0; i < mSupporttedPreviewSize.size(); i++) {
				Size size = mSupporttedPreviewSize.get(i);
				for (Size pictureSize : mSupporttedPictureSize) {
					if (size.width * pictureSize.height == size.height * pictureSize.width) {
						sizes.add(size);
						pictureSizes.add(pictureSize);
						break;
					}
				}
			}
		}

		int setting = SPManager.getInstance(mContext).get(PICTURE_SIZE_SETTING, _LOW_);
		int index = 0;
		// index is the first size with at least 800*384 = 307200 pixels, so levels start at a
		// usable size; when none is that large, index stays 0.
		for (int i = 0; i < sizes.size(); i++) {
			Size size = sizes.get(i);
			if (size.height * size.width >= 800 * 384) {
				index = i;
				break;
			}
		}

		// No size could be paired, so the middle entry of each sorted list is used independently:
		// from 7 preview sizes, entry 3.
		if (sizes.size() == 0) {
			if (mSupporttedPreviewSize != null) {
				currentPreviewSize = mSupporttedPreviewSize.get(mSupporttedPreviewSize.size() / 2);
			}
			if (mSupporttedPictureSize != null) {
				currentPictureSize = mSupporttedPictureSize.get(mSupporttedPictureSize.size() / 2);
			}
		} else {
			switch (setting) {
			case _LOW_:
				currentPreviewSize = sizes.get(index);
				break;
			case _MID_:
				// MID takes the midpoint between index and the last entry: with 6 sizes and index
				// 2 it is 2 + (5-2)/2 = 3, and HIGH one above it is 4, capped at the last entry.
				currentPreviewSize = sizes.get(index + ((sizes.size() - 1 - index) / 2));
				break;
			case _HIGH_:
				int i = index + ((sizes.size() - 1 - index) / 2) + 1;
				if (i > sizes.size() - 1) {
					i = sizes.size() - 1;
				}
				currentPreviewSize = sizes.get(i);
				break;
			default:
				break;
			}

			// In the fallback case the picture size is the partner of the chosen preview size at
			// the same position; otherwise the shared size serves as both.
			if (pictureSizes.size() > 0) {
				int indexOf = sizes.indexOf(currentPreviewSize);
				currentPictureSize = pictureSizes.get(indexOf);
			} else {
				currentPictureSize = currentPreviewSize;
			}
		}

		if (mCamera != null) {

			Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.set("jpeg-quality", IMAGE_QUALITY);

			if (currentPreviewSize != null) {
				parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
			}
			if (currentPictureSize != null) {
				parameters.setPictureSize(currentPictureSize.width, currentPictureSize.height);
			}
			// The camera takes the stored flash setting, which the icon shows.
			String flashLightSetting = SPManager.getInstance(mContext).get(FLASH_LIGHT_SETTING, Parameters.FLASH_MODE_OFF);
			if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(flashLightSetting)) {
				parameters.setFlashMode(flashLightSetting);
			}
			// Many devices refuse a new preview size while the preview runs, so it is stopped
			// around the change.
			mCamera.stopPreview();
			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mCamera.startPreview();

			// Asks the preview view to lay itself out again for the newly set preview size.
			mPreview.requestLayout();
		}

		if (currentPreviewSize != null) {
			Log.i(TAG, "setUpCurrentPreviewSize : currentPreviewSize width = " + currentPreviewSize.width
					+ " , height = " + currentPreviewSize.height);
		}
		if (currentPictureSize != null) {
			Log.i(TAG, "setUpCurrentPreviewSize : currentPictureSize width = " + currentPictureSize.width
					+ " , height = " + currentPictureSize.height);
		}

		// Logs what the camera reports after setParameters, which may differ from the request if
		// the call failed.
		if (mCamera != null) {
			Parameters parameters = mCamera.getParameters();
			Log.i(TAG, "setUpCurrentPreviewSize : " + "Parameters PreviewSize width ==> "
					+ parameters.getPreviewSize().width + " , height = " + parameters.getPreviewSize().height);

			Log.i(TAG, "setUpCurrentPreviewSize : " + "Parameters PictureSize width ==> "
					+ parameters.getPictureSize().width + " , height = " + parameters.getPictureSize().height);
		}
	}

	/**
	 * True when the camera's configured picture size equals the given size; it needs an open
	 * camera.
	 */
	private boolean isPictureSizeValid(Size pictureSize) {
		Parameters parameters = mCamera.getParameters();
		return parameters.getPictureSize().equals(pictureSize);
	}

	/**
	 * Picks a picture size alone from the sorted picture list and applies it with JPEG format and
	 * quality, leaving the preview size and the preview itself untouched. The levels are offset
	 * toward the middle of long lists: with 9 sizes dt is (9-3)/2 = 3, so LOW, MID and HIGH start
	 * at entries 3, 4 and 5.
	 */
	public void setupCurrentSize() {

		int setting = SPManager.getInstance(mContext).get(PICTURE_SIZE_SETTING, _LOW_);
		int status = -1;
		int length = mSupporttedPictureSize.size();
		int dt = 0;
		if (length > 5) {
			dt = (length - 3) / 2;
		}
		switch (setting) {
		case _LOW_:
			status = 0;
			break;
		case _MID_:
			status = 1;
			break;
		case _HIGH_:
			status = 2;
			break;

		default:
			break;
		}

		if (-1 != status) {
			int index = status;
			status = status+dt;
			if(status > length - 1){
				status = length - 1;
			}
			currentPictureSize = mSupporttedPictureSize.get(status);
			// A size under 307200 pixels is replaced: the scan finds the first later size strictly
			// above the threshold, and the level index is added on top. With 9 sizes, MID at entry
			// 4 and the first larger size at 6 gives 6+1 = 7; a scan that finds nothing leaves j
			// at the length and the clamp picks the last entry.
			if(currentPictureSize.height*currentPictureSize.width<800*384){
				int j;
				for(j = status+1;j<length;j++){
					Size s = mSupporttedPictureSize.get(j);
					if(800*384 < s.height * s.width){
						break;
					}
				}
				j = j+index;
				if(j>=length){
					j=length-1;
				}
				currentPictureSize = mSupporttedPictureSize.get(j);
			}
		} else {

			// An unknown stored value clears the picture size, so only format and quality are set
			// below.
			currentPictureSize = null;
		}

		if (mCamera != null) {
			Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			parameters.set("jpeg-quality", IMAGE_QUALITY);

			if (currentPictureSize != null) {
				parameters.setPictureSize(currentPictureSize.width, currentPictureSize.height);
			}

			try {
				mCamera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sorts in place, leaving null or empty lists alone.
	 */
	private void sortSize(List<Camera.Size> sizes) {
		if (sizes == null || sizes.size() == 0) {
			return;
		}
		Collections.sort(sizes, new SizeComparator());
	}

	private class SizeComparator implements Comparator<Camera.Size> {

		public int compare(Size o1, Size o2) {
			// Orders by area ascending; camera sizes are small enough that subtracting their pixel
			// counts does not overflow an int.
			return o1.height * o1.width - o2.height * o2.width;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot schedule again, so it is dropped and onResume builds a new one.
		if (null != focusTimer) {
			focusTimer.cancel();
			focusTimer = null;
		}

		// The camera is released just after, so a pending focus callback will not arrive to clear
		// this.
		isFocusing = false;
		recycle();
	}

	/**
	 * Detaches the camera from the preview view, stops its preview and releases it, leaving
	 * mCamera null so other methods can tell that no camera is held. Safe to call repeatedly since
	 * it does nothing without a camera.
	 */
	private void recycle() {
		if (mCamera != null) {
			// Call stopPreview() to stop updating the preview surface.
			mPreview.setCamera(null);
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Toggles the stored flash mode between off and torch; any other stored value is tried as it
	 * is. The new mode is saved and the icon refreshed only after the camera accepts it, so the
	 * stored value and the icon keep matching the camera.
	 */
	public void onFlashSettingLayoutClicked(View v) {
		String flashLightSetting = SPManager.getInstance(mContext).get(FLASH_LIGHT_SETTING, Parameters.FLASH_MODE_OFF);
		String s = flashLightSetting;
		if (Parameters.FLASH_MODE_OFF.equals(flashLightSetting)) {
			s = Parameters.FLASH_MODE_TORCH;
		} else if (Parameters.FLASH_MODE_TORCH.equals(flashLightSetting)) {
			s = Parameters.FLASH_MODE_OFF;
		}
		if (mCamera != null) {
			Parameters parameters = mCamera.getParameters();
			List<String> supportedFlashMode = parameters.getSupportedFlashModes();
			if (supportedFlashMode != null && supportedFlashMode.contains(s)) {
				try {
					parameters.setFlashMode(s);
					mCamera.setParameters(parameters);
					SPManager.getInstance(mContext).put(FLASH_LIGHT_SETTING, s);
					setupFlashSettingLayout();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mContext, R.string.ebei_flashlight_unsurpported, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, R.string.ebei_flashlight_unsurpported, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows the flash icon for the stored mode; a value other than off or torch leaves the current
	 * icon as it is.
	 */
	private void setupFlashSettingLayout() {
		String flashLightSetting = SPManager.getInstance(mContext).get(FLASH_LIGHT_SETTING, Parameters.FLASH_MODE_OFF);
		Resources res = getResources();
		int color = res.getColor(R.color.ebei_golden);
		if (Parameters.FLASH_MODE_OFF.equals(flashLightSetting)) {
			ivFlashLightSetting.setImageResource(R.drawable.ebei_camera_flash_off);
		} else if (Parameters.FLASH_MODE_TORCH.equals(flashLightSetting)) {
			color = res.getColor(R.color.ebei_video_text_color);
			ivFlashLightSetting.setImageResource(R.drawable.ebei_camera_flash_on);
		}
	}

	@SuppressLint("NewApi")
	public void onSettingLayoutClicked(View view) {
		// Any popup already showing is dismissed first, so only one is open at a time.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		int x = 0, y = 0;
		Log.i("panda log", "before x: " + x + " y: " + y);

		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

		mContentView = (ViewGroup) inflater.inflate(R.layout.ebei_view_media_list_camera_setting, null);

		mListView = (ListView) mContentView.findViewById(R.id.settingListView);

		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.ebei_view_list_title_item, null);
				}
				TextView tv = (TextView) convertView.findViewById(R.id.tvName);
				tv.setText(settingLevels[position]);
				convertView.setBackgroundResource(R.drawable.ebei_camera_setting_bg);
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return settingLevels != null ? settingLevels[position] : null;
			}

			@Override
			public int getCount() {
				return settingLevels != null ? settingLevels.length : 0;
			}
		};
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The choice is stored before setUpCurrentPreviewSize reads it back, so the new
				// level takes effect at once and persists.
				popupWindow.dismiss();
				popupWindow = null;
				int setting = _LOW_;
				// A position past 2 keeps the LOW default.
				if (position == 0) {
					setting = _LOW_;
				} else if (1 == position) {
					setting = _MID_;
				} else if (2 == position) {
					setting = _HIGH_;
				}
				SPManager.getInstance(mContext).put(PICTURE_SIZE_SETTING, setting);
				setUpCurrentPreviewSize();
			}
		});

		mContentView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		Log.i("panda log", "listView width: " + mContentView.getMeasuredWidth());

		DisplayMetrics size = ViewUtil.getScreenSize(getActivity());
		Log.i("panda log", "screen width: " + size.widthPixels + " Screen height: " + size.heightPixels);

		updateView();
	}

	/**
	 * Sizes the popup from one measured list row: height is row height times the number of levels,
	 * and width is set equal so the list still fits when it is rotated in landscape.
	 */
	private void updateView() {
		View childView = getActivity().getLayoutInflater().inflate(R.layout.ebei_view_list_title_item, null);
		childView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		int height = childView.getMeasuredHeight() * settingLevels.length;
		int width = height;
		int topHeight = (int) getResources().getDimension(R.dimen.ebei_title_bar_image_size);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
		lp.width = width;
		lp.height = height;
		if (mScreenProtrait) {
			mListView.setLayoutParams(lp);
			mContentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			popupWindow = ViewUtil.showPopupWindow(mContentView, topView, width, mContentView.getMeasuredHeight(),
					Gravity.LEFT | Gravity.TOP, 10, topHeight);
		} else {
			// In landscape the list is turned by the current UI rotation so its text reads the
			// same way as the rotated buttons.
			PublicUtil.setRotation(mListView, getRotation());
			mListView.setLayoutParams(lp);
			mContentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			mListView.setLayoutParams(lp);
			popupWindow = ViewUtil.showPopupWindow(mContentView, topView, height, mContentView.getMeasuredHeight(),
					Gravity.LEFT | Gravity.TOP, 10, topHeight);
		}

	}

	/**
	 * Opens the picture preview for the file just saved; its answer comes back to onActivityResult
	 * under REQUEST_PREVIEW.
	 */
	private void goCameraPreview() {

		Intent intent = new Intent(mContext, QPIPicturePreviewActivity.class);
		Bundle b = new Bundle();
		b.putString(BITMAP_PATH_EXTRA, picturePath);
		b.putString("repairOrderCode", mRepairOrderCode);
		b.putString("locationName", locationName);
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_PREVIEW);
	}

	/**
	 * Discards the last shot's file and returns to capture mode, reopening the camera because the
	 * preview activity may have run in between.
	 */
	private void onDeleteClicked(View v) {
		if (!StringUtil.isStringNullOrEmpty(picturePath)) {
			File f = new File(picturePath);
			if (f.exists()) {
				try {
					f.delete();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}		
		ivFlashLightSetting.setVisibility(View.VISIBLE);
		ivSettingSetting.setVisibility(View.VISIBLE);

		start.setEnabled(true);
		start.setOnClickListener(this);
		use.setVisibility(View.GONE);
		delete.setVisibility(View.GONE);
		mImageView.setVisibility(View.GONE);
		mPreview.setVisibility(View.VISIBLE);

		isFocusing = false;
		// initCamera(true) releases the old camera first, and the preview view is then handed the
		// new one.
		initCamera(true);
		mPreview.switchCamera(mCamera);
	}

	// Take a picture and handle it in onPictureTaken
	public void onStartClicked(View v) {
		start.setEnabled(false);
		use.setEnabled(false);
		shouldTakePhoto = true;
		Message message = handler.obtainMessage(REQUEST_AUTO_FOCUS);
		handler.sendMessage(message);
	}

	public void onExitClicked(View v) {
		onBackPressed();
	}

	/**
	 * Hands the stored photo list back to the caller, marked with isCancel, or reports a cancel
	 * when no photo exists; the stored list is then cleared and the camera released before the
	 * activity finishes.
	 */
	public void onBackPressed() {
		ArrayList<String> photos = getFilePaths();
		if (photos != null && photos.size() > 0) {
			Intent data = new Intent();
			data.putExtra("fileType", 274);
			data.putExtra("PHOTOS_KEY", photos);
			data.putExtra("isFromCamera", true);
			data.putExtra("isCancel", true);
			((Activity) mContext).setResult(Activity.RESULT_OK, data);
		} else {
			((Activity) mContext).setResult(Activity.RESULT_CANCELED, null);
		}
		SPManager.getInstance(mContext).removeKeyAndValue("PHOTOS_KEY");
		recycle();
		((Activity) mContext).finish();
	}

	/**
	 * Splits the stored string on ";": "a.jpg;b.jpg" becomes two paths, and a string without ";"
	 * becomes a single entry. A missing or empty value gives null, not an empty list.
	 */
	private ArrayList<String> getFilePaths() {
		String filePaths = SPManager.getInstance(mContext).get("PHOTOS_KEY", "");
		ArrayList<String> list = null;
		if (!StringUtil.isStringNullOrEmpty(filePaths)) {
			list = new ArrayList<String>();
			if (filePaths.contains(";")) {
				String[] paths = filePaths.split(";");
				for (String path : paths) {
					list.add(path);
				}
			} else {
				list.add(filePaths);
			}
		}
		return list;
	}

	/**
	 * Both callbacks are empty; only picturecallback, which receives the JPEG data, does any work.
	 */
	private ShutterCallback shuttercallback = new ShutterCallback() {
		public void onShutter() {

		}
	};
	private PictureCallback rawcallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Decodes the JPEG, rotates it to match how the device is held, writes it to a time-stamped
	 * file and asks the handler to open the preview. Each failure path re-enables the buttons so
	 * another shot can be tried.
	 */
	private PictureCallback picturecallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bm;
			try {
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			} catch (OutOfMemoryError e) {
				start.setClickable(true);
				start.setOnClickListener(QPICameraFragment.this);
				Toast.makeText(mContext, R.string.ebei_out_of_memery, Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return;
			} catch (Exception ex) {
				ex.printStackTrace();
				start.setClickable(true);
				start.setOnClickListener(QPICameraFragment.this);
				Toast.makeText(mContext, R.string.ebei_out_of_memery, Toast.LENGTH_LONG).show();
				return;
			}

			if (mCamera != null) {
				Parameters parameters = mCamera.getParameters();
				Size pictureSize = parameters.getPictureSize();
				Log.i(TAG, "onPictureTaken : currentPictureSize width = " + pictureSize.width + " , height = "
						+ pictureSize.height);
			}

			try {
				String path = PublicUtil.getAppFile(mContext) + "/"
						+ TimeUtil.getCurrentTime("yyyyMMdd_HHmmss") + ".jpg";
				File picFile = new File(path);

				Matrix matrix = new Matrix();
				// 默认情况下对于倾斜进行补偿
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(defaultCameraId, info);
				// Rotates by sensor orientation minus UI rotation: a back camera at 90 held
				// upright turns by 90, and held at UI rotation 270 it turns by -180.
				matrix.setRotate(info.orientation - getRotation());

				// The returned bitmap replaces the decoded one; passing true filters the pixels
				// while rotating.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				// 压缩
				// The file is opened only after the rotation, and closed even when compressing fails.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(picFile));
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, bos);
				} finally {
					bos.close();
				}
				Log.i(TAG, "bitmap : width = " + bm.getWidth() + " , height = " + bm.getHeight());

				// Only a file that exists on disk is handed on; the preview is opened through the
				// handler rather than directly from this callback.
				if (picFile.exists()) {
					picturePath = path;
					handler.sendEmptyMessage(REQUEST_PREVIEW);
				} else {
					use.setEnabled(true);
					start.setEnabled(true);
					Toast.makeText(mContext, R.string.ebei_camera_error_happen, Toast.LENGTH_LONG).show();
				}
			} catch (OutOfMemoryError e) {
				use.setEnabled(true);
				start.setEnabled(true);
				start.setClickable(true);
				start.setOnClickListener(QPICameraFragment.this);
				Toast.makeText(mContext, R.string.ebei_out_of_memery, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (Exception e) {
				use.setEnabled(true);
				start.setEnabled(true);
				start.setClickable(true);
				start.setOnClickListener(QPICameraFragment.this);
				Toast.makeText(mContext, R.string.ebei_out_of_memery, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	};

	/**
	 * Turns the flash off before releasing, so a torch does not stay lit, then clears the stored
	 * photo list and stops orientation updates.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			try {
				Parameters params = mCamera.getParameters();
				params.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		recycle();
		SPManager.getInstance(mContext).removeKeyAndValue("PHOTOS_KEY");
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
		if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
	}

	/**
	 * Runs on the Timer thread and only posts a focus request, leaving the camera calls to the
	 * handler.
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Message message = handler.obtainMessage(REQUEST_AUTO_FOCUS);
			handler.sendMessage(message);
		}
	}

	/**
	 * Clears the focusing flag and takes any waiting shot whether or not focus succeeded.
	 */
	private AutoFocusCallback autoFocusCb = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			isFocusing = false;
			if (shouldTakePhoto) {
				takePhoto();
				shouldTakePhoto = false;
			}
		}
	};

	/**
	 * A tap switches between back and front cameras. The current camera is released before the
	 * first camera of the other facing is opened, then preview display, orientation and sizes are
	 * set up again. zoomToastShown is reset so the zoom toast can show once more.
	 */
	private GestureDetector.SimpleOnGestureListener mGestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (isGranted && mCamera != null) {
				zoomToastShown = false;
				CameraInfo cameraInfo = null;
				if (android.os.Build.VERSION.SDK_INT >= 9) {
					cameraInfo = new android.hardware.Camera.CameraInfo();
				}
				// Without API 9 the count stays 0 and the loop below does nothing.
				int cameraCount = 0;
				if (android.os.Build.VERSION.SDK_INT >= 9) {
					cameraCount = Camera.getNumberOfCameras();
				}
				// The open camera's facing, not its id, tells which way to switch.
				Camera.getCameraInfo(defaultCameraId, cameraInfo);
				int currentFacing = cameraInfo.facing;
				// Stops at the first camera facing the other way; when there is none, the current
				// camera stays open unchanged.
				for (int i = 0; i < cameraCount; i++) {
					if (android.os.Build.VERSION.SDK_INT >= 9) {
						Camera.getCameraInfo(i, cameraInfo);
					}
					if (currentFacing == CameraInfo.CAMERA_FACING_FRONT) {
						// 现在是前置， 变更为后置
						if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {// 代表摄像头的方位，CAMERA_FACING_FRONT前置 CAMERA_FACING_BACK后置
							mCamera.setPreviewCallback(null);
							mCamera.stopPreview();
							mCamera.release();
							mCamera = null;
							if (android.os.Build.VERSION.SDK_INT >= 9) {
								mCamera = Camera.open(i);
							}
							try {
								mCamera.setPreviewDisplay(mPreview.getHolder());
							} catch (IOException e) {
								e.printStackTrace();
							}
							mPreview.switchCamera(mCamera);
							// defaultCameraId is updated so initCamera, the picture rotation and
							// the next tap all use the camera now open.
							defaultCameraId = i;
							mCamera.setDisplayOrientation(getCameraDisplayOrientation(getActivity(), defaultCameraId,
									mCamera));
							setUpCurrentPreviewSize();
							break;
						}
					} else {
						// 现在是后置，变更为前置
						if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {// 代表摄像头的方位，CAMERA_FACING_FRONT前置
																		// CAMERA_FACING_BACK后置
							mCamera.setPreviewCallback(null);
							mCamera.stopPreview();
							mCamera.release();
							mCamera = null;
							if (android.os.Build.VERSION.SDK_INT >= 9) {
								mCamera = Camera.open(i);
							}
							try {
								mCamera.setPreviewDisplay(mPreview.getHolder());
							} catch (IOException e) {
								e.printStackTrace();
							}
							mPreview.switchCamera(mCamera);
							defaultCameraId = i;
							mCamera.setDisplayOrientation(getCameraDisplayOrientation(getActivity(), defaultCameraId,
									mCamera));
							setUpCurrentPreviewSize();
							break;
						}
					}
				}
			}
			return false;
		}
	};

	/**
	 * Because this returns false, the detector does not move its previous span forward, so each
	 * event compares the current span with the span at the start of the pinch.
	 */
	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each scale event moves zoom one step in the direction of the span change. The
			// no-zoom toast shows once until the next single tap resets zoomToastShown.
			if (isGranted && mCamera != null) {
				mScaleFactor = 1.0f;
				if (isSupportZoom()) {
					endLenth = detector.getCurrentSpan();
					if ((detector.getCurrentSpan() - detector.getPreviousSpan()) > 0) {
						setZoom(true);
					} else {
						setZoom(false);
					}
				} else if (!zoomToastShown) {
					Toast.makeText(mContext, "在此模式下无法进行缩放", Toast.LENGTH_SHORT).show();
					zoomToastShown = true;
				}
			}
			return false;
		}
	};
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	/**
	 * Public entry points that forward to the gesture listeners, so a host can pass in gestures it
	 * detects itself.
	 */
	public void onSingleTapUp(MotionEvent e) {
		mGestureDetectorListener.onSingleTapUp(e);
	}

	public void onScale(ScaleGestureDetector detector) {
		mScaleGestureListener.onScale(detector);
	}

	/**
	 * Returns false when the camera reports no zoom or its parameters cannot be read; a read
	 * failure shows the no-zoom toast once.
	 */
	public boolean isSupportZoom() {
		boolean isSuppport = false;
		try {
			if (mCamera.getParameters().isZoomSupported()) {
				isSuppport = true;
			}
		} catch (Exception e) {
			if (!zoomToastShown) {
				Toast.makeText(mContext, "在此模式下无法进行缩放", Toast.LENGTH_SHORT).show();
				zoomToastShown = true;
			}
		}
		return isSuppport;
	}

	/**
	 * Steps zoom by 2 units, stopping at 0 and at the maximum. Nothing changes when zoom is
	 * already at the limit in that direction, and a max of 0 means no zoom steps. Failures are
	 * only printed.
	 */
	private void setZoom(boolean zoomIn) {
		boolean supportZoom = isSupportZoom();
		try {
			if (supportZoom) {
				Parameters params = mCamera.getParameters();
				int MAX = params.getMaxZoom();
				if (MAX != 0) {
					int ZoomValue = params.getZoom();
					if (zoomIn) {
						if (ZoomValue >= MAX) {
							return;
						}
						// With a max of 30 and zoom 29, zooming in gives min(31, 30) = 30; zooming
						// out from 1 gives max(-1, 0) = 0.
						ZoomValue = Math.min(ZoomValue + 2, MAX);
					} else {
						if (ZoomValue <= 0) {
							return;
						}
						ZoomValue = Math.max(ZoomValue - 2, 0);
					}
					params.setZoom(ZoomValue);
					mCamera.setParameters(params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales a bitmap to exactly the given width and height, changing its proportions if needed:
	 * 400x300 to 200x200 uses factors 0.5 and about 0.667.
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	@SuppressLint("NewApi")
	class MyOrientationEventListener extends OrientationEventListener {

		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int rotation) {
			if ((rotation >= 0 && rotation <= 45) || (rotation >= 315) || (rotation >= 135 && rotation <= 225)) {
				mCurrentOrient = true;
				// Acts only when the held orientation changes, so small movements inside one range
				// do nothing.
				if (mCurrentOrient != mScreenProtrait) {
					mScreenProtrait = mCurrentOrient;
					Log.i(TAG, "竖屏");
					mCurrentRotation = 0;
					PublicUtil.setRotation(start, mCurrentRotation);
					PublicUtil.setRotation(ivFlashLightSetting, mCurrentRotation);
					PublicUtil.setRotation(use, mCurrentRotation);
					PublicUtil.setRotation(delete, mCurrentRotation);
					if (popupWindow != null && popupWindow.isShowing()) {
						onSettingLayoutClicked(null);
					}
					mLastRotation = rotation;
				}
			} else if ((rotation > 45 && rotation < 135) || (rotation > 225 && rotation < 315)) {
				mCurrentOrient = false;
				// A jump of more than 90 degrees from the last handled angle also counts, so
				// turning straight from one landscape side to the other (for example 100 to 260)
				// swaps 270 for 90.
				if (Math.abs(mLastRotation - rotation) > 90 || mCurrentOrient != mScreenProtrait) {
					mScreenProtrait = mCurrentOrient;
					Log.i(TAG, "横屏");
					if (rotation < 135) {
						mCurrentRotation = 270;
					} else {
						mCurrentRotation = 90;
					}
					PublicUtil.setRotation(start, mCurrentRotation);
					PublicUtil.setRotation(ivFlashLightSetting, mCurrentRotation);
					PublicUtil.setRotation(use, mCurrentRotation);
					PublicUtil.setRotation(delete, mCurrentRotation);
					if (popupWindow != null && popupWindow.isShowing()) {
						onSettingLayoutClicked(null);
					}
					mLastRotation = rotation;
				}
			}
		}
	}

	private float getRotation() {
		return mCurrentRotation;
	}

	/**
	 * Angle at which buttons were last rotated; it is updated only when a change is applied.
	 */
	private int mLastRotation;

	/**
	 * Asks the camera for a picture and disables the buttons until the picture callback or the
	 * preview result re-enables them. If the request throws, the flash is turned off and the
	 * screen closes through onBackPressed, returning any photos already stored.
	 */
	private void takePhoto() {
		if (mCamera != null) {
			try {
				mCamera.takePicture(shuttercallback, rawcallback, picturecallback);
				use.setEnabled(false);
				start.setEnabled(false);
				start.setClickable(false);
				start.setOnClickListener(null);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(mContext, R.string.ebei_camera_error_happen, Toast.LENGTH_LONG).show();
				if (null != mCamera) {
					try {
						Parameters params = mCamera.getParameters();
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				onBackPressed();
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v == start) {
			onStartClicked(v);
		} else if (v == delete) {
			onDeleteClicked(v);
		} else if (v == use) {
			start.setEnabled(false);
			use.setEnabled(false);
			ArrayList<String> photos = getFilePaths();
			if (photos != null && photos.size() > 0) {
				Intent intent = new Intent();
				intent.putExtra("fileType", 274);
				intent.putExtra("PHOTOS_KEY", photos);
				intent.putExtra("isFromCamera", true); // 标志，是否是拍照回来的
				((Activity) mContext).setResult(Activity.RESULT_OK, intent);
			}
			recycle();
			SPManager.getInstance(mContext).removeKeyAndValue("PHOTOS_KEY");
			((Activity) mContext).finish();
		} else if (v == ivSettingSetting) {
			onSettingLayoutClicked(ivSettingSetting);
		} else if (v == ivFlashLightSetting) {
			onFlashSettingLayoutClicked(ivFlashLightSetting);
		} else if (v == exit) {
			onExitClicked(exit);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any return re-enables the buttons and clears the focus flag, since the shot that
		// disabled them is over.
		use.setEnabled(true);
		start.setEnabled(true);
		start.setClickable(true);
		start.setOnClickListener(this);
		isFocusing = false;
		if (REQUEST_PREVIEW == requestCode) {
			boolean shouldFinish = true;
			// Next and recapture both keep the camera screen open; any other result finishes and
			// returns the stored photos.
			if (QPIPicturePreviewActivity.RESULT_NEXT == resultCode) {
				shouldFinish = false;
			} else if (QPIPicturePreviewActivity.RESULT_RECAPURE == resultCode) {
				shouldFinish = false;
			}

			if (shouldFinish) {
				ArrayList<String> photos = getFilePaths();
				if (photos != null && photos.size() > 0) {
					Intent intent = new Intent();
					intent.putExtra("fileType", 274);
					intent.putExtra("PHOTOS_KEY", photos);
					intent.putExtra("isFromCamera", true); // 标志，是否是拍照回来的
					((Activity) mContext).setResult(Activity.RESULT_OK, intent);
				}
				recycle();
				SPManager.getInstance(mContext).removeKeyAndValue("PHOTOS_KEY");
				((Activity) mContext).finish();
			} else {
				ArrayList<String> photos = getFilePaths();
				if (photos != null && photos.size() > 0) {
					// The use button shows how many photos are stored and stays hidden while there
					// are none.
					useCount.setText("" + photos.size());
					use.setVisibility(View.VISIBLE);
				} else {
					use.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

}
