/*
 * Static Android helpers for storage paths, network and device checks, sound and vibration,
 * opening and classifying files by path, and removing a password frame from a file. The path
 * getters build on one another: a base directory from the Context is joined with a subfolder name,
 * and the two-argument forms create that folder on demand. File classification runs through three
 * methods: parseTypeByPath refines the code from parseTypeStrByPath, which falls back to the MIME
 * table in parseFileTypeByPath. Each of them lowercases the path and removes _LOCK first, so
 * locked and plain names classify alike.
 */
package com.talvifen.library.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.talvifen.library.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class CommonUtil {

public static final String EBEI_TECH = "talvifen";
	
	/**
	 * Folder name appended to the internal files directory by getLogFile, which, unlike
	 * getFile(context, name), does not create it.
	 */
	private static final String FILE_LOG = "Log";
	
	public static final String UNLOCK_ = "unlock_";
	public static final String LOCK_ = "lock_";
	/**
	 * Removed from paths before any suffix test, so "photo.jpg_lock" is classified the same as
	 * "photo.jpg".
	 */
	public static final String _LOCK = "_lock";
	public static final String _UNLOCK = "_unlock";
	/**
	 * Computed once, when the class is first loaded, from the external storage root.
	 */
	public static final String FILE_DIR = Environment.getExternalStorageDirectory().getPath() + "/tempfile";
	/**
	 * 获取app内部存储路径
	 *
	 * @param context 上下文
	 * @return String 路径
	 */
	public static String getFile(Context context) {
		return context.getFilesDir().getPath();
	}

	/**
	 * @param context 上下文
	 * @return String 路径
	 * @description 获取手机内部存储中的缓存路径cache
	 */
	public static String getCacheFile(Context context) {
		return context.getCacheDir().getPath();
	}

	/**
	 * @param context
	 * @param fileName
	 * @return String 路径
	 * @description 获取手机内部存储中的缓存路径cache下的fileName文件夹
	 */
	public static String getCacheFile(Context context, String fileName) {
		// The result of mkdirs is ignored, so the path is returned whether or not the folder could
		// be made.
		String filePath = getCacheFile(context) + File.separator + fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		return filePath;
	}

	/**
	 * @param context
	 * @return String 路径
	 * @description 获取外置存储卡中的缓存路径cache
	 */
	public static String getExternalCacheFile(Context context) {
		// Returns "" rather than null when storage is not mounted; getExternalCacheDir is only
		// queried after this check.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}

		return context.getExternalCacheDir().getPath();
	}

	/**
	 * @param context
	 * @param fileName
	 * @return String 路径
	 * @description 获取外置存储卡中的缓存路径cache下的fileName文件夹
	 */
	public static String getExternalCacheFile(Context context, String fileName) {
		// When external storage is not mounted the base is "", so the result is File.separator
		// followed by fileName.
		String filePath = getExternalCacheFile(context) + File.separator + fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		return filePath;
	}

	/**
	 * @param context
	 * @param fileName
	 * @return String 路径
	 * @description 获取手机内部存储中的files路径
	 */
	public static String getFile(Context context, String fileName) {
		// fileName may itself contain separators; mkdirs then creates every missing level, which
		// getAppLoadFile relies on for "H5App/name".
		String filePath = getFile(context) + File.separator + fileName;
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}

		return filePath;
	}

	/**
	 * @param context 上下文
	 * @return String 路径
	 * @description 获取app下，存储H5包的文件
	 */
	public static String getAppLoadFile(Context context) {
		return getFile(context, "H5App");
	}

	/**
	 * @param context  上下文
	 * @param fileName H5包名称
	 * @return String 路径
	 * @description 获取app下，解压出来的次级包的文件路径
	 */
	public static String getAppLoadFile(Context context, String fileName) {
		return getFile(context, "H5App" + File.separator + fileName);
	}

	/**
	 * @param context
	 * @return String
	 * @description要存储log打印文件的路径
	 */
	public static String getLogFile(Context context) {
		return getFile(context) + File.separator + FILE_LOG;
	}


	/***
	 * 判断网络是否可用
	 *
	 * @param context 上下文
	 * @return boolean
	 */
	public static boolean isNetworkAvailable(Context context) {
		String networkLog = "是否联网！！！！\n ";
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network only adds text to networkLog; the return value is decided by the loop
		// over all networks below.
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		if (networkInfo != null) {
			if (networkInfo.isAvailable()) {
				int netWorkType = networkInfo.getType();
				if (netWorkType == ConnectivityManager.TYPE_WIFI) {
					networkLog = networkLog + "当前网络是WIFI\n ";
				} else if (netWorkType == ConnectivityManager.TYPE_MOBILE) {
					networkLog = networkLog + "当前网络是3G\n ";
				} else {
					networkLog = networkLog + "其它方式\n ";
				}
			} else {
				networkLog = networkLog + "当前无网络\n ";
			}
		}
		if (connectivity != null) {
			// Returns true as soon as any listed network reports connected, so a connected network
			// that is not the active one also counts; the log text is written only on that path.
			NetworkInfo[] infos = connectivity.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo i : infos) {
					networkLog = networkLog + i.isConnected() + " i.isconnected\n ";
					if (i.isConnected()) {
						Log.i(networkLog);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 判断WIFI网络是否可用
	 *
	 * @param inContext
	 * @return
	 */
	public static boolean isWiFiConnected(Context inContext) {
		Context context = inContext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (NetworkInfo networkInfo : info) {
					// Both conditions are needed: a Wi-Fi entry that exists but is not connected
					// does not count.
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
							&& networkInfo.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	 * 获取本机MAC地址
	 */
	public static String getLocalMacAddress(Context context) {
		// Returns whatever WifiInfo reports, or null when the manager or its connection info is
		// absent.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				return info.getMacAddress();
			}
		}
		return null;
	}
	
	/*
	 * 判断蓝牙是否可用
	 */
	public static boolean isBluetoothAvailable(Context inContext) {
		Context context = inContext.getApplicationContext();
		try {
			// Any exception from the adapter is printed and treated as Bluetooth being
			// unavailable.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null
					&& bluetoothAdapter.isEnabled()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取手机品牌
	 *
	 * @return
	 */
	public static String getPhoneBrand(Context context) {
		// Yields text such as "BRAND_DEVICE,androidVersion=RELEASE,net=WIFI", with "WAN" whenever
		// isWiFiConnected is false.
		return Build.BRAND + "_" + Build.DEVICE + ",androidVersion="
				+ Build.VERSION.RELEASE + ",net=" + (isWiFiConnected(context)?"WIFI":"WAN");
	}

	/**
	 * 震动 notice：需加入权限 uses-permission
	 * android:name="android.permission.VIBRATE"
	 *
	 * @param context
	 */
	public static void playVibrator(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrator patterns start with a delay and then alternate on and off times in
		// milliseconds: wait 800, vibrate 40, pause 400, vibrate 30; -1 plays the pattern once
		// without repeating.
		long[] pattern = {800, 40, 400, 30};
		vibrator.vibrate(pattern, -1);
	}

	/**
	 * 通知
	 *
	 * @param context
	 */
	public static void playNotification(Context context) {
		if(context.getApplicationInfo().targetSdkVersion > 22){//targetSdkVersion大于22时，用MediaPlayer播放通知音
			final MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				// prepare runs synchronously before start; the completion listener releases the
				// player after playback, and any failure releases it at once in the catch.
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				mediaPlayer.setDataSource(context, uri);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepare();
				mediaPlayer.start();
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mediaPlayer.release();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mediaPlayer.release();
			}
		}else{ //其余情况用系统通知的默认声音提示
			Notification notification = new Notification();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notification.defaults = Notification.DEFAULT_SOUND;
			// The fixed id 0 means each call replaces the previous notification instead of adding
			// another.
			notificationManager.notify(0, notification);
		}

	}


	/**
	 * 获取UUID码 36位 32位uuid码+4位分隔符
	 *
	 * @return
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 判断文件是否存在
	 *
	 * @param absPath
	 * @param fileName
	 * @return
	 */
	public static boolean fileIsExists(String absPath, String fileName) {
		boolean isExists = false;
		try {
			// A directory with that name also counts as existing; any exception leaves the result
			// false.
			File f = new File(absPath, fileName);
			if (f.exists()) {
				isExists = true;
			}
		} catch (Exception e) {
		}

		return isExists;
	}

	/**
	 * 打开文件
	 *
	 * @param file
	 * @param context
	 */
	public static void doOpenFile(String file, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + file);

		String type = null;

		if (uri.getScheme().equals("file")) {
			int index = uri.getPath().lastIndexOf('.');
			if (index != -1) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.getPath().substring(index + 1).toLowerCase());
			}
		}

		String tmp = file.toLowerCase();
		if (tmp.endsWith("m4a") || tmp.endsWith("mp3") || tmp.endsWith("wav")
				|| tmp.endsWith("wma") || tmp.endsWith("ogg") || tmp.endsWith("amr")) {
			playMediaFile(file, context);
			return;
		} else if (tmp.endsWith("apk")) {
			type = "application/vnd.android.package-archive";
		} else if (tmp.endsWith("wmv") || tmp.endsWith("mp4") || tmp.endsWith("3gp")
				|| tmp.endsWith("mov") || tmp.endsWith("avi") || tmp.endsWith("3gpp")) {
			type = "video/*";
		} else if (type == null && (tmp.endsWith("jpeg") || tmp.endsWith("jpg") || tmp.endsWith("bmp")
				|| tmp.endsWith("png") || tmp.endsWith("gif"))) {
			type = "image/*";
		}

		// With no type resolved, nothing is started and only the toast is shown.
		if (type != null) {
			try {
				// Android 7 and newer refuse file:// URIs in intents, so the file is shared through
				// the app's FileProvider, which throws for a file outside its paths.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(file)), type);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			} catch (ActivityNotFoundException | IllegalArgumentException e) {
				Toast.makeText(context, R.string.activity_cannot_start, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context, R.string.activity_cannot_start, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * unlock文件
	 *
	 * @param lockFilePath   加密文件路径
	 * @param unlockFilePath 解密文件路径
	 * @return
	 */
	public static boolean unlockFile(String lockFilePath, String unlockFilePath, String password) {
		File lockFile = new File(lockFilePath);
		File unlockFile = new File(unlockFilePath);
		if (!lockFile.exists()) {
			return false;
		}

		// The locked file is expected to hold the password bytes, then the payload, then the
		// password bytes again; only the payload is copied out.
		int pwdLen = password.getBytes().length;
		byte[] pwdByte = new byte[pwdLen];
		try {
			// The output file is created or emptied here, before the checks, so a failed password
			// check leaves an empty output file.
			FileOutputStream fos = new FileOutputStream(unlockFile);
			RandomAccessFile ras = new RandomAccessFile(lockFile, "r");
			long readTmp = ras.read(pwdByte);
			// A file shorter than the password cannot hold the header and is rejected.
			if (readTmp != pwdLen) {
				fos.close();
				ras.close();
				return false;
			}

			// Decoding and getBytes both use the platform charset, so a matching header compares
			// equal to the password.
			String tmpStr = new String(pwdByte);
			if (!password.equals(tmpStr)) {
				fos.close();
				ras.close();
				return false;
			}

			// The trailer must match too; the byte count of this read is not checked.
			ras.seek(lockFile.length() - pwdLen);
			readTmp = ras.read(pwdByte);
			String tmpStr2 = new String(pwdByte);
			if (!password.equals(tmpStr2)) {
				fos.close();
				ras.close();
				return false;
			}

			byte[] buff = new byte[1024];
			ras.seek(pwdLen);
			// Payload size; for password "ab" and a 10-byte file it is 10 - 4 = 6.
			long maxLen = lockFile.length() - (pwdLen * 2);
			long tmpLength = 0;
			// unlockFile.length() serves as the count already written, which holds because
			// FileOutputStream writes straight to the file. With the example above, reading from
			// offset 2 returns 8 bytes, 0 + 8 exceeds 6, so only 6 are written and the loop stops
			// before the trailer.
			while ((readTmp = ras.read(buff)) > 0) {
				tmpLength = unlockFile.length();
				if ((tmpLength + readTmp) <= maxLen) {
					fos.write(buff, 0, (int) readTmp);
				} else {
					readTmp = maxLen - tmpLength;
					if (readTmp > 0) {
						fos.write(buff, 0, (int) readTmp);
					}
					break;
				}
			}

			fos.close();
			ras.close();

			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	
	
	/**
	 * 判断字符串是否为空
	 * @param str
	 * @return
	 */
	public static boolean isStringNullOrEmpty(String str) {
		// Whitespace-only counts as empty; unlike StringUtil.isStringNullOrEmpty, the text "null"
		// does not.
		return str == null || "".equals(str.trim()) || TextUtils.isEmpty(str.trim());
	}

	
	/**
	 * 通过路径获取文件类型（int数据）
	 * @return
	 */
	public static String parseTypeByPath(String path) {

		String type = "";
		String tmp = path.toLowerCase().replace(_LOCK, "");
		String fileEnd = "";
		if (tmp.contains(".") && !tmp.endsWith(".")) {
			fileEnd = tmp.substring(tmp.lastIndexOf(".") + 1);
		}

		String typeT = parseTypeStrByPath(path);
		if (!StringUtil.isStringNullOrEmpty(typeT)) {
			// The category code is kept only for amr, mp4 and jpeg/jpg; other audio, video and
			// image names return their extension instead. So "a.png" gives "png", "a.jpg_lock"
			// gives "1", "b.apk" gives "0", "c.db" gives "4" and "c.zip" gives "".
			if (("3".equals(typeT) && !tmp.endsWith("amr"))
					|| ("2".equals(typeT) && !tmp.endsWith("mp4")) || ("1".equals(typeT) && !tmp.endsWith("jpeg")
					&& !tmp.endsWith("jpg"))) {
				type = fileEnd;
			} else {
				type = typeT;
			}
		}

		return type;
	}


	/**
	 * 通过路径获取文件类型（String数据）
	 * @return
	 */
	public static String parseTypeStrByPath(String path) {

		String type = "";
		String tmp = path.toLowerCase().replace(_LOCK, "");
		// The bare extension is the default result when no category suffix matches.
		if (tmp.contains(".") && !tmp.endsWith(".")) {
			type = tmp.substring(tmp.lastIndexOf(".") + 1);
		}

		// Matching is by suffix of the lowercased path; codes are 3 audio, 2 video, 1 image, 0 apk
		// and 4 db.
		if (tmp.endsWith("mp3") || tmp.endsWith("amr") || tmp.endsWith("wav")
				|| tmp.endsWith("wma")) {
			type = "3";
		} else if (tmp.endsWith("mp4") || tmp.endsWith("3gp") || tmp.endsWith("3gpp")
				|| tmp.endsWith("wmv") || tmp.endsWith("mov") || tmp.endsWith("avi")
				|| tmp.endsWith("mpeg")) {
			type = "2";
		} else if (tmp.endsWith("jpeg") || tmp.endsWith("jpg") || tmp.endsWith("bmp")
				|| tmp.endsWith("png") || tmp.endsWith("gif")) {
			type = "1";
		} else if (tmp.endsWith("apk")) {
			type = "0";
		} else if (tmp.endsWith("db")) {
			type = "4";
		} else if ("*/*".equals(parseFileTypeByPath(path))){
			type = "";
		}

		return type;
	}
	
	/**
	 * 通过路径获取文件类型
	 * @return
	 */
	public static String parseFileTypeByPath(String path) {
		String type = "*/*";
		String tmp = path.toLowerCase().replace(_LOCK, "");

		if (tmp.endsWith("apk")) {
			type = "application/vnd.android.package-archive";
		} else if (tmp.endsWith("txt")) {
			type = "text/plain";
		} else if (tmp.endsWith("doc")) {
			type = "application/msword";
		} else if (tmp.endsWith("docx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (tmp.endsWith("pdf")) {
			type = "application/pdf";
		} else if (tmp.endsWith("xls")) {
			type = "application/vnd.ms-excel";
		} else if (tmp.endsWith("xlsx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (tmp.endsWith("pps") || tmp.endsWith("ppt")) {
			type = "application/vnd.ms-powerpoint";
		} else if (tmp.endsWith("pptx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (tmp.endsWith("wps")) {
			type = "application/vnd.ms-works";
		}
		return type;
	}


	/**
	 * 播放音频文件
	 *
	 * @param path 文件路径
	 */

	public static void playMediaFile(String path, Context context) {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// Each failure of setDataSource or prepare is printed, the player is released, and the
			// method returns without playing.
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer.release();
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer.release();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer.release();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			return;
		}
		mediaPlayer.start();
		// The listener stops and releases the player once playback ends.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.release();
			}
		});
	}

	
	/**
	 * 用于关闭软键盘
	 *
	 * @param context
	 * @param activity
	 */
	public static void closeKeyBoard(Context context, Activity activity) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only while a view has focus; the context supplies the service and the
		// activity supplies the focused window's token.
		if (activity.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
