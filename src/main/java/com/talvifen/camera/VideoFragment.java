/*
 * Runs a MediaRecorder on an opened camera, with a preview and start, exit and use buttons.
 * Permissions are asked for in onCreateView. The camera opens in onGranted if the fragment is
 * resumed, otherwise in the next onResume. onPause and onDestroy stop any running recording and
 * then release the camera. isStart and isRecorded together decide what each button does, and path
 * carries the clip file from startRecording to the exit and use handlers.
 */
package com.talvifen.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.util.permission.DialogHelper;
import com.talvifen.doorapp.util.permission.PermissionUtils;
import com.talvifen.doorapp.view.OnInitializeListener;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.TimeUtil;
import com.lvdu.community.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one MP4 clip from the back camera into the app file folder and hands its path back to
 * the host activity, like MediaRecorderFragment does for voice. The first tap on start records,
 * the second stops; exit then deletes the clip, and use returns it.
 */
public class VideoFragment extends Fragment {

	private QPICameraPreview mPreview;
	private Chronometer timer;
	private TextView mStatusText;
	private ImageView button_start;
	private ImageView button_exit;
	private View use;

	private Camera mCamera;
	private int mCameraId;
	private MediaRecorder recorder;
	/** True while the recorder runs. */
	private boolean isStart = false;
	/** True from the first tap until the clip is discarded. */
	private boolean isRecorded = false;
	/**
	 * Set by the permission callback; onResume opens the camera only while this is true.
	 */
	private boolean isGranted = false;
	/** Records sound with the picture. */
	private boolean isVideo = true;
	/**
	 * The latest clip's file, set by startRecording; exit deletes it and use returns it.
	 */
	private String path;

	private Context mContext;
	private OnInitializeListener mInitializeListener;

	public void setOnInitializeListener(OnInitializeListener l) {
		mInitializeListener = l;
	}

	public void setIsVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		// Inflated with no parent, so the layout root's own layout params are not applied.
		View view = inflater.inflate(R.layout.ebei_activity_media_video, null);
		init(view);
		doPermission();
		return view;
	}

	private void doPermission() {
		// Recording sound needs the microphone group as well as the camera; without isVideo only
		// the camera group is requested.
		String[] groups = isVideo
				? new String[]{"android.permission-group.CAMERA", "android.permission-group.MICROPHONE"}
				: new String[]{"android.permission-group.CAMERA"};
		PermissionUtils.permission(groups)
				.rationale(new PermissionUtils.OnRationaleListener() {
					@Override
					public void rationale(PermissionUtils permissionUtils, PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
						DialogHelper.showRationaleDialog(permissionUtils, shouldRequest, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((Activity) mContext).finish();
							}
						});
					}
				})
				.callback(new PermissionUtils.FullCallback() {
					// Set when the user leaves from the settings dialog, so that dialog's
					// dismissal does not ask again.
					private boolean isCancel;

					@Override
					public void onGranted(List<String> permissionsGranted) {
						Log.d("onGranted:" + permissionsGranted.toString());
						isGranted = true;
						// If the grant arrives while the fragment is not resumed, onResume opens
						// the camera later; the null check stops a second open.
						if (mCamera == null && isResumed()) {
							openCamera();
						}
					}

					@Override
					public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
						// If any permission is denied for good, the settings dialog is shown, and
						// closing it asks again unless the user chose to leave. A plain denial
						// asks again at once.
						if (!permissionsDeniedForever.isEmpty()) {
							List<String> permissions = new ArrayList<>();
							permissions.addAll(permissionsDeniedForever);
							permissions.addAll(permissionsDenied);
							DialogHelper.showOpenAppSettingDialog(permissions, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									isGranted = false;
									if (!isCancel) {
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
							isGranted = false;
							doPermission();
						}
					}
				})
				.request();
	}

	private void init(View view) {
		mPreview = (QPICameraPreview) view.findViewById(R.id.surfaceview);
		button_start = (ImageView) view.findViewById(R.id.start);
		button_exit = (ImageView) view.findViewById(R.id.exit);
		timer = (Chronometer) view.findViewById(R.id.recodertext);
		mStatusText = (TextView) view.findViewById(R.id.textView1);
		use = view.findViewById(R.id.use);
		button_start.setImageResource(R.drawable.ebei_voice_start_before);
		mStatusText.setVisibility(View.GONE);
		use.setVisibility(View.GONE);
		view.findViewById(R.id.view_use).setVisibility(View.VISIBLE);
		view.findViewById(R.id.use_count).setVisibility(View.INVISIBLE);

		button_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start works only before a clip exists and stop only while recording, so a tap on
				// a finished clip does nothing.
				if (!isRecorded) {
					startRecording();
				} else if (isStart) {
					stopRecording();
				}
			}
		});
		button_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A finished clip is deleted and the screen is ready for another; otherwise exit
				// closes the screen.
				if (isRecorded && !isStart) {
					isRecorded = false;
					use.setVisibility(View.GONE);
					button_start.setImageResource(R.drawable.ebei_voice_start_before);
					button_exit.setImageResource(R.drawable.ebei_camera_exit_selector);
					mStatusText.setVisibility(View.GONE);
					// Shows 00:00 again, ready for the next take.
					timer.setBase(SystemClock.elapsedRealtime());
					// path still names the clip just stopped, because only startRecording changes
					// it.
					new File(path).delete();
				} else {
					((Activity) mContext).finish();
				}
			}
		});
		use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so no tap can start or delete the clip while the activity finishes.
				button_start.setEnabled(false);
				button_exit.setEnabled(false);
				use.setVisibility(View.GONE);
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("mediapath", path);
				i.putExtras(b);
				i.putExtra("fileType", 275);
				((Activity) mContext).setResult(Activity.RESULT_OK, i);
				((Activity) mContext).finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reopens the camera that onPause released; the first open may happen here or in
		// onGranted.
		if (isGranted && mCamera == null) {
			openCamera();
		}
		if (mInitializeListener != null) {
			mInitializeListener.onFinished();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The recorder must stop and hand the camera back before the camera is released.
		if (isStart) {
			stopRecording();
		}
		releaseCamera();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isStart) {
			stopRecording();
		}
		releaseCamera();
	}

	/** Opens the last back-facing camera (the first camera when there is none) and previews it. */
	private void openCamera() {
		int count = Camera.getNumberOfCameras();
		CameraInfo info = new CameraInfo();
		mCameraId = 0;
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				mCameraId = i;
			}
		}
		// Camera.open throws when the camera is busy or unavailable; the fragment then has no
		// camera, and start does nothing.
		try {
			mCamera = Camera.open(mCameraId);
		} catch (Exception e) {
			e.printStackTrace();
			mCamera = null;
			return;
		}
		if (mCamera == null) {
			return;
		}
		// The same degrees go to the recorder as its orientation hint, so the clip plays upright
		// like the preview.
		mCamera.setDisplayOrientation(getOrientation());
		mPreview.switchCamera(mCamera);
	}

	/** Degrees that turn the sensor upright in portrait; front cameras are mirrored. */
	private int getOrientation() {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// For example, orientation 270 gives (360 − 270) % 360 = 90, and 0 gives 0 rather than
			// 360.
			return (360 - info.orientation) % 360;
		}
		return info.orientation;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Detaching from the preview first keeps later surface callbacks away from the
			// released camera.
			mPreview.setCamera(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startRecording() {
		if (mCamera == null) {
			return;
		}
		// The clip is recorded at the preview size, so it has the same aspect ratio as the
		// preview.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		path = PublicUtil.getAppFile(mContext) + "/" + TimeUtil.getCurrentTime("yyyyMMdd_HHmmss") + ".mp4";
		recorder = new MediaRecorder();
		try {
			// MediaRecorder can use the camera only after it is unlocked. Sources, format,
			// encoders and output must be set in this order before prepare.
			mCamera.unlock();
			recorder.setCamera(mCamera);
			if (isVideo) {
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			if (isVideo) {
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			if (size != null) {
				recorder.setVideoSize(size.width, size.height);
			}
			recorder.setOrientationHint(getOrientation());
			recorder.setOutputFile(path);
			recorder.setPreviewDisplay(mPreview.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			mCamera.lock();
			return;
		}
		// The flags change only after start succeeds, so the buttons keep their earlier behaviour
		// on failure.
		isStart = true;
		isRecorded = true;
		mStatusText.setText(R.string.ebei_recording_doing);
		mStatusText.setVisibility(View.VISIBLE);
		button_start.setImageResource(R.drawable.ebei_voice_start_doing);
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	private void stopRecording() {
		try {
			// stop throws when no valid data was recorded, for example right after start; the
			// recorder is still released below.
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		isStart = false;
		if (mCamera != null) {
			// Takes the camera back from the recorder so the preview and release can use it again.
			mCamera.lock();
		}
		timer.stop();
		use.setVisibility(View.VISIBLE);
		button_exit.setImageResource(R.drawable.ebei_camera_delete_selector);
		button_start.setImageResource(R.drawable.ebei_voice_start_after);
		mStatusText.setText(R.string.ebei_recording_end);
	}
}
