/*
 * Shows the system settings list: clear cache, change password and logout, plus a logout button
 * bound through ButterKnife. Rows are built from CommonItem data into CommonItemViews tagged with
 * their titles; the change-password and logout rows use a shared title-matching listener. The
 * clear-cache row has no row listener and instead gets a right-side button once a background task
 * has summed the internal and external cache sizes. Clearing deletes both cache directories in the
 * background and resets the label to "0MB". Logout, from either the row or the button, asks for
 * confirmation before PublicUtil.doLogout runs.
 */
package com.talvifen.doorapp.view.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.domain.CommonItem;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonListView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.VersionUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * 系统设置
 * 
 */
public class SettingSystemActivity extends BaseActivity {

	@BindView(R.id.view_content)
	CommonListView viewContent;
	@BindView(R.id.view_title)
	CommonTitleBar mTitleBarView;

	private Context mContext;

	private List<CommonItem> mModules = new ArrayList<>();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ebei_activity_setting);
		mContext = SettingSystemActivity.this;
		ButterKnife.bind(this);
		initView();
	}

	/**
	 * The button and the logout row lead to the same confirmation dialog.
	 */
	@OnClick(R.id.btn_logout)
	void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_logout:
				onLogoutClick();
				break;
		}
	}

	private void initView() {
		mTitleBarView.setTitle(getString(R.string.ebei_setting_system));
		findViewById(R.id.view_top).setVisibility(View.GONE);

		mModules.clear();
		CommonItem clearCacheModule = new CommonItem();
		clearCacheModule.setTitle(getString(R.string.ebei_clear_cache));
		clearCacheModule.setItemStyle(CommonItemView.ItemStyle.BUTTON);
		// Clear cache and change password share group "1"; logout is put in group "3".
		clearCacheModule.setGroupId("1");
		mModules.add(clearCacheModule);

		CommonItem changePasswordModule = new CommonItem();
		changePasswordModule.setTitle(getString(R.string.ebei_change_password));
		changePasswordModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		changePasswordModule.setGroupId("1");
		mModules.add(changePasswordModule);

		CommonItem logoutModule = new CommonItem();
		logoutModule.setTitle(getString(R.string.ebei_logout));
		logoutModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		logoutModule.setGroupId("3");
		mModules.add(logoutModule);
		CommonItemView itemView;

		for (int i = 0; i < mModules.size(); i++) {
			CommonItem item = mModules.get(i);
			String tags = item.getTitle();
			itemView = new CommonItemView(mContext);
			itemView.setTitle(tags);
			// Every title starts in the common text colour; only the logout row is switched to
			// red.
			itemView.setTitleColor(getResources().getColor(R.color.ebei_text_common));
			if (getString(R.string.ebei_logout).equals(tags)) {
				itemView.setTitleColor(getResources().getColor(R.color.ebei_red));
			}
			itemView.setItemStyle(item.getItemStyle());
			itemView.setHint("");
			itemView.setGroupId(item.getGroupId());
			viewContent.addView(itemView);
			itemView.setTag(tags);
			// The clear-cache row is kept in clearCacheView and gets no row click listener; it
			// acts only through the button added after the size is known.
			if (getString(R.string.ebei_clear_cache).equals(tags)) {
				clearCacheView = itemView;
			} else {
				itemView.setOnClickListener(mClickListener);
			}
		}
		viewContent.updateView();
		// Sums both cache directories off the main thread; clearCacheView is assigned in the loop
		// above before this task starts, so onPostExecute can use it.
		new AsyncTask<Void, Void, Void>() {
			private long cache;

			@Override
			protected Void doInBackground(Void... voids) {
				String path = CommonUtil.getCacheFile(mContext);
				cache = FileUtil.getFileSize(path);
				path = CommonUtil.getExternalCacheFile(mContext);
				cache += FileUtil.getFileSize(path);

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				DecimalFormat df = new DecimalFormat("0.00");
				// Bytes are shown in MB to two decimals; e.g. 3,670,016 bytes / 1,048,576 = 3.5,
				// shown as "3.50MB".
				String cacheStr = df.format(cache /(1024.0 * 1024.0)) + "MB";
				clearCacheView.setRightButtonTextView(cacheStr,null);
				clearCacheView.setRightButtonView("清理", Color.WHITE, R.drawable.ebei_corner_bg_blue_halfround, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClearCache();
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Assigned in initView and read by the size task and onClearCache; it is null until initView
	 * has run.
	 */
	CommonItemView clearCacheView;

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tags are the row titles set in initView; "数据导出" is matched by literal text, the
			// others by string resource.
			String tag = v.getTag().toString();
			if("数据导出".equals(tag)){
				onBackupClicked(v);
			}else if (getString(R.string.ebei_change_password).equals(tag)) {
				startActivity(new Intent(mContext, ChangePasswordActivity.class));
			} else if (getString(R.string.ebei_logout).equals(tag)) {
				onLogoutClick();
            }
		}
	};

	/**退出登录 */
	private void onLogoutClick() {
		// Logout runs only after the user confirms; the dialog is dismissed first, and no listener
		// is passed for the other button.
		ViewUtil.showAlertDialog(this, R.string.ebei_logout, R.string.ebei_logout_remind, new CommonAlertDialogFragment.OnBtnClickListener() {
					@Override
					public void onClick(View v, CommonAlertDialogFragment dialog) {
						ViewUtil.dismissDialog(dialog);
						PublicUtil.doLogout(mContext);

					}
				}, null);
	}

	private void onClearCache() {

		// Deletes the internal cache path and then the external one; onPostExecute does not read
		// the result and always shows the success toast and sets the label to "0MB".
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String path = CommonUtil.getCacheFile(mContext);
				FileUtil.deleteFile(path);
				path = CommonUtil.getExternalCacheFile(mContext);
				FileUtil.deleteFile(path);
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Toast.makeText(mContext, R.string.ebei_operate_success, Toast.LENGTH_SHORT).show();
				String cacheStr = "0MB";
				clearCacheView.setRightButtonTextView(cacheStr,null);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * 备份数据库
	 */
	private void onBackupClicked(View v) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return backupDatabase();
			}

			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(mContext, "导出成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "导出失败", Toast.LENGTH_SHORT).show();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the same encrypted export as the main settings screen, but first requires the package
	 * name to resolve and returns false when it does not.
	 */
	private boolean backupDatabase() {
		String path = CommonUtil.getFile(mContext);
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		// The archive is named data_ plus a MMddHHmm stamp plus the version with dots as
		// underscores, and is written to the app file directory, which is created when missing.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm", Locale.CHINA);
		String version = VersionUtil.getVersionName(mContext);
		version = version.replace(".", "_");
		String fileName = "data_" + sdf.format(new Date()) + "_" + version + ".zip";
		String pathDatabase = path + "/" + fileName;
		try {
			String packageName = null;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				packageName = packageInfo.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (StringUtil.isStringNullOrEmpty(packageName)) {
				return false;
			}
			String account = SPManager.getInstance(this).get("userAccount", "");
			String dbName = account + "_ebei.db";
			File newDb = new File(pathDatabase);
			File oldDb = new File(getDatabasePath(dbName).getPath());

			// Removes an archive of the same name, which two exports in one minute would produce.
			if (newDb.exists()) {
				newDb.delete();
			}
			// Only an existing database for this account is zipped, with 256-bit AES and a fixed
			// password; otherwise the method returns false.
			if (oldDb.exists()) {
				ZipFile zFile = new ZipFile(newDb);
				zFile.setFileNameCharset("UTF-8");
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				parameters.setPassword("<zip-password>");
				zFile.createZipFile(oldDb, parameters);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
