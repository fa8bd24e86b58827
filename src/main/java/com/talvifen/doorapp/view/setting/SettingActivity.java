/*
 * Builds the main settings screen: tappable rows for system settings, version check, app
 * management, data export, data import and about, plus the user's name, avatar and project. Each
 * row is tagged with its title, and one shared listener dispatches by comparing that tag with the
 * same titles, so a title change must be made in both places. Export zips the account's database
 * into an AES-encrypted archive in the app file directory. Import copies a database file named
 * after the account from the external cache directory over the live database. Both run on the
 * AsyncTask thread pool and report the outcome with a toast.
 */
package com.talvifen.doorapp.view.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.customviews.CircleImageView;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * 设置
 * 
 */
public class SettingActivity extends BaseActivity {
	@BindView(R.id.tv_name)
	TextView tvName;
    @BindView(R.id.view_portraits)
    CircleImageView viewPortraits;
	@BindView(R.id.tv_range)
	TextView tvRange;
	@BindView(R.id.view_content)
	LinearLayout viewContent;
	@BindView(R.id.view_title)
	CommonTitleBar mTitleBarView;

	private Context mContext;

	private List<CommonItemView> mModules = new ArrayList<>();

	@Override
	protected void onCreate(Bundle bundle) {
		// The status-bar flag is copied from the launching intent into the bundle that
		// super.onCreate receives; it defaults to true when the extra is missing.
		Intent intent = getIntent();
		// On a first launch savedInstanceState is null, so a new bundle is made to carry the flag.
		if (bundle == null) {
			bundle = new Bundle();
		}
		if (intent != null) {
			bundle.putBoolean("IS_FIT_STATUS_BAR", intent.getBooleanExtra("IS_FIT_STATUS_BAR", true));
		}
		super.onCreate(bundle);
		setContentView(R.layout.ebei_activity_setting);
		mContext = SettingActivity.this;
		ButterKnife.bind(this);
		initView();
	}

	private void initView() {
		mTitleBarView.setBtnBackVisible(true);
		findViewById(R.id.view_top).setVisibility(View.GONE);

		// Starts from an empty list before the rows are built.
		mModules.clear();
		CommonItemView systemModule = new CommonItemView(mContext);
		systemModule.setTitle(getString(R.string.ebei_setting_system));
		systemModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		mModules.add(systemModule);

		CommonItemView versionModule = new CommonItemView(mContext);
		versionModule.setTitle(getString(R.string.ebei_check_version));
		versionModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		mModules.add(versionModule);

		CommonItemView appManageModule = new CommonItemView(mContext);
		appManageModule.setTitle(getString(R.string.ebei_app_manage));
		appManageModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		mModules.add(appManageModule);

		CommonItemView backupModule = new CommonItemView(mContext);
		backupModule.setTitle("数据导出");
		backupModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		mModules.add(backupModule);

		CommonItemView importModule = new CommonItemView(mContext);
		importModule.setTitle("数据导入");
		importModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		mModules.add(importModule);

		CommonItemView aboutModule = new CommonItemView(mContext);
		aboutModule.setTitle(getString(R.string.ebei_about));
		aboutModule.setItemStyle(CommonItemView.ItemStyle.SELECT);
		// Only the about row is given a group id here; the other rows set none.
		aboutModule.setGroupId("2");
		mModules.add(aboutModule);

		// Every row gets a blank hint and its title as tag; the click listener relies on that tag.
		for(CommonItemView moudle:mModules){
			moudle.setHint("");
			viewContent.addView(moudle);
			moudle.setTag(moudle.getTitle());
			moudle.setOnClickListener(mClickListener);
		}
		// The user is used without a null check, so EbeiApplication.getUser() must return a user
		// when this screen opens.
		User user = EbeiApplication.getUser();
		String username = StringUtil.getDefaultString(user.getUserName());
		tvName.setText(username);
        String userPortraits = user.getUserAvatar();
        Glide.with(this).load(userPortraits).into(viewPortraits);
		tvRange.setText(StringUtil.getDefaultString(user.getProjectName()));
	}

	private View.OnClickListener mClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Dispatch is by title text: the two data rows match literal titles and the rest match
			// string resources, so each branch must use the exact text that row was given in
			// initView.
			String tag = v.getTag().toString();
            if("数据导出".equals(tag)){
				onBackupClicked(v);
			} else if("数据导入".equals(tag)){
				onImportClicked(v);
            }else if(getString(R.string.ebei_check_version).equals(tag)){
                onCheckVersionClick(v);
            }else if(getString(R.string.ebei_about).equals(tag)){
                startActivity(new Intent(mContext, AboutActivity.class));
            }else if (getString(R.string.ebei_setting_system).equals(tag)) {
				startActivity(new Intent(mContext, SettingSystemActivity.class));
            }else if(getString(R.string.ebei_app_manage).equals(tag)){
                startActivity(new Intent(mContext, AppManageActivity.class));
			}
		}
	};

	/**
	 * 检查版本
	 */
	private void onCheckVersionClick(View v) {
		PublicUtil.checkVersion(mContext);
	}

	/**
	 * 备份数据库
	 */
	private void onBackupClicked(View v) {
		// backupDatabase runs on a pool thread; onPostExecute shows the success or failure toast
		// on the main thread.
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

	private boolean backupDatabase() {
		// Creates the export directory when missing; the mkdirs result is not checked, so a
		// failure there surfaces later as an exception caught below and a false result.
		String path = CommonUtil.getFile(mContext);
		File file = new File(path);
		if (!file.isDirectory()) {
			file.mkdirs();
		}
		// The archive name is data_ plus a MMddHHmm stamp plus the version with dots turned into
		// underscores; e.g. version "2.3.1" gives data_MMddHHmm_2_3_1.zip. With minute resolution,
		// two exports in the same minute get the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmm", Locale.CHINA);
		String version = VersionUtil.getVersionName(mContext);
		version = version.replace(".", "_");
		String fileName = "data_" + sdf.format(new Date()) + "_" + version + ".zip";
		String pathDatabase = path + "/" + fileName;
		try {
			String account = SPManager.getInstance(this).get("userAccount", "");
			// The database name is the saved account plus "_ebei.db", so each account has its own
			// file; with no saved account the name is just "_ebei.db".
			String dbName = account + "_ebei.db";
			File newDb = new File(pathDatabase);
			File oldDb = new File(getDatabasePath(dbName).getPath());

			// Removes an earlier archive with the same name, as happens when exporting twice
			// within one minute, so the archive is built as a new file.
			if (newDb.exists()) {
				newDb.delete();
			}
			// When this account has no database file nothing is written and the method returns
			// false.
			if (oldDb.exists()) {
				ZipFile zFile = new ZipFile(newDb);
				zFile.setFileNameCharset("UTF-8");
				ZipParameters parameters = new ZipParameters();
				parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
				parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
				// The archive is encrypted with 256-bit AES under a fixed password; the import
				// path below reads a plain database file, not this archive.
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

	private void onImportClicked(View v) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String account = SPManager.getInstance(mContext).get("userAccount", "");
				// Looks in the external cache directory, creating it when absent; with no matching
				// file there the task returns false straight away.
				File tempfile = new File(CommonUtil.getExternalCacheFile(mContext));
				if (!tempfile.exists()) {
					tempfile.mkdir();
				}
				String dbName = account + "_ebei.db";
				File newDb = new File(tempfile.getPath() + "/" + dbName);
				if (!newDb.exists()) {
					return false;
				} else {
					try {
						// The live database file is deleted and recreated empty, then overwritten
						// with the source bytes read into one buffer sized by available().
						File oldDb = new File(getDatabasePath(dbName).getPath());
						try {
							if (oldDb.exists()) {
								oldDb.delete();
							}
							oldDb.createNewFile();
							InputStream in = new FileInputStream(newDb);
							int length = in.available();
							byte[] buffer = new byte[length];
							in.read(buffer);
							in.close();

							FileOutputStream out = new FileOutputStream(oldDb);
							out.write(buffer);
							out.close();
							return true;
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(mContext, "导入成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "导入失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
