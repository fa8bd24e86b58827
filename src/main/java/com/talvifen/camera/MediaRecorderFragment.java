package com.talvifen.camera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one AMR clip into the app file folder and hands its path back to the host activity as
 * the result. isRecorded is true from the first tap until the clip is discarded; isStart is true
 * only while the MediaRecorder is actually running.
 */
public class MediaRecorderFragment extends Fragment {

	private MediaRecorder recorder;
	private TextView 		mStatusText;
	private Chronometer		timer;
	private ImageView button_start;
	private ImageView button_exit;
	private View use;
	
	private boolean isStart = false;
	private boolean isRecorded = false;
	private boolean isGranted = false;
	private String path;

	private Context mContext;
	private OnInitializeListener mInitializeListener;

	/**
	 * Set this before the view is created. init() calls it once, and the host uses it to end its
	 * switching state.
	 */
	public void setOnInitializeListener(OnInitializeListener l) {
		mInitializeListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ebei_activity_media_mediarecorder, null);
		init(view);
		// Runs after init() because the permission dialogs use mContext.
		doPermission();
		return view;
	}

	// 请求权限
	private void doPermission() {
		PermissionUtils.permission("android.permission-group.MICROPHONE")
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
					// Set when the user cancels the settings dialog, so dismissing it does not
					// start another request.
					private boolean isCancel;
					@Override
					public void onGranted(List<String> permissionsGranted) {
						Log.d("onGranted:" + permissionsGranted.toString());
						isGranted = true;
					}

					@Override
					public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
						Log.d("onDenied:permissionsDeniedForever = " + permissionsDeniedForever.toString() + ", permissionsDenied = " + permissionsDenied);
						// If any permission is denied forever, the settings dialog lists both
						// lists. Otherwise the request is repeated at once.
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
		mContext = getActivity();
		if (mInitializeListener != null) {
			mInitializeListener.onFinished();
		}
		button_start = (ImageView) view.findViewById(R.id.start);
		button_exit = (ImageView) view.findViewById(R.id.exit);
		timer = (Chronometer) view.findViewById(R.id.recodertext);
		mStatusText = (TextView) view.findViewById(R.id.textView1);
		button_start.setImageResource(R.drawable.ebei_voice_start_before);
		button_start.setOnClickListener(new AudioListerner());
		mStatusText.setVisibility(View.GONE);
		button_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit deletes only a finished clip. While the status reads "recording", or before
				// any clip exists, it closes the screen instead.
				if (isRecorded
						&& !mContext.getString(R.string.ebei_recording_doing).equals(mStatusText
								.getText().toString())) {
					isRecorded = false;
					use.setVisibility(View.GONE);
					button_start.setImageResource(R.drawable.ebei_voice_start_before);
					button_exit.setImageResource(R.drawable.ebei_camera_exit_selector);
					mStatusText.setText(R.string.ebei_recording_end);
					mStatusText.setVisibility(View.GONE);
					// Resets the chronometer display to zero.
					timer.setBase(SystemClock.elapsedRealtime());
					File file = new File(path);
					file.delete();
				} else {
					finish();
				}
			}
		});
		use = view.findViewById(R.id.use);
		use.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a later tap cannot start a new clip or delete this file before the
				// activity closes.
				button_start.setEnabled(false);
				button_exit.setEnabled(false);
				use.setVisibility(View.GONE);
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("mediapath", path);
				i.putExtras(b);
				// The caller reads the file path under "mediapath" and the type under "fileType".
				i.putExtra("fileType", 276);
				((Activity) mContext).setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		use.setVisibility(View.GONE);
		view.findViewById(R.id.view_use).setVisibility(View.VISIBLE);
		view.findViewById(R.id.use_count).setVisibility(View.INVISIBLE);
	}

	
	
	/**
	 * Closes the host activity and then stops the recorder if it is running. stop() is guarded by
	 * isStart because MediaRecorder throws when it is stopped in any state other than recording;
	 * it also throws when no sound was taken in yet, and the recorder is released either way.
	 */
	public void finish() {
		((Activity) mContext).finish();
		if (recorder != null && isStart) {
			// 停止录音
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// 释放资源
			recorder.release();
			isStart = false;
		}
	}

	

	/**
	 * The host activity calls this. Back goes through the exit button, so it either discards the
	 * pending clip or closes. The call, star, home and sym keys are consumed, and every other key
	 * is left unhandled (false) for the system's default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// 返回键
		case KeyEvent.KEYCODE_BACK:
			if (button_exit != null) {
				button_exit.performClick();
			}
			break;

		// 电话键
		case KeyEvent.KEYCODE_CALL:
			break;
		case KeyEvent.KEYCODE_STAR:
			break;
		case KeyEvent.KEYCODE_HOME:
			break;
		case KeyEvent.KEYCODE_SYM:
			break;
		default:
			return false;

		}
		return true;
	}

	class AudioListerner implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The first tap starts a clip. The second tap stops it and shows "use" and delete.
			if (v == button_start) {
				if (!isRecorded) {
					isRecorded = true;
					mStatusText.setText(R.string.ebei_recording_doing);
					mStatusText.setVisibility(View.VISIBLE);
					button_start.setImageResource(R.drawable.ebei_voice_start_doing);
					// 开始计时并初始化录音
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
					initializeAudio();
				} else {
					// isStart stays false when prepare() or start() threw, so stop() is skipped in
					// that case. stop() right after start() throws, as no sound was taken in yet.
					if (recorder != null && isStart) {
						if (recorder != null) {
							// 停止
							try {
								recorder.stop();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							// 释放资源
							recorder.release();
							isStart = false;
						}
					}
					use.setVisibility(View.VISIBLE);
					button_exit.setImageResource(R.drawable.ebei_camera_delete_selector);
					button_start.setImageResource(R.drawable.ebei_voice_start_after);
					mStatusText.setText(R.string.ebei_recording_end);
					timer.stop();
				}
			}
		}

		/**
		 * MediaRecorder needs the source before the format and the format before the encoder. The
		 * file name comes from the current time to the second, so two clips in the same second
		 * share one path. Failures are only logged and the recorder released, and isStart then
		 * stays false.
		 */
		private void initializeAudio() {
			// 创建录音对象
			recorder = new MediaRecorder();
			// 设置录音文件的来源 : 麦克风
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置录音文件的输出格式 : amr格式
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			// 设置录音文件的编码格式
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			String fileName = TimeUtil.getCurrentTime("yyyyMMdd_HHmmss");
			path = PublicUtil.getAppFile(mContext) + "/" + fileName + ".amr";
			recorder.setOutputFile(path);
			try {
				// 开始录音
				recorder.prepare();
				recorder.start();
				isStart = true;
			} catch (RuntimeException e) {
				e.printStackTrace();
				recorder.release();
			} catch (IOException e) {
				e.printStackTrace();
				recorder.release();
			}
		}

	}

	// 销毁Fragment
	@Override
	public void onDestroy() {
		// Stops a running recording when the fragment is destroyed, for example when the host
		// removes it on a mode switch.
		super.onDestroy();
		if (recorder != null && isStart) {
			// 停止录音
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// 释放资源
			recorder.release();
			isStart = false;
		}
	}

}
