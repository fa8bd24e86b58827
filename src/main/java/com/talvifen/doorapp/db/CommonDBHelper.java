/*
 * Keeps one shared SQLite helper bound to a database file named after the logged-in account, with
 * tables for the four model classes. getDBHelper fills the static context and name, then builds or
 * rebuilds the instance. changeDBHelper notifies registered DAOs, closes the instance and clears
 * the name so the next build picks up the new account.
 */
package com.talvifen.doorapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.AppInfo;
import com.talvifen.doorapp.domain.CrashInfo;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.User;
import com.talvifen.library.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CommonDBHelper extends DBSQLiteOpenHelper {
	private static final Class<?>[] model_Classes = {
		User.class,
		AppInfo.class,
		EMessage.class,
		CrashInfo.class,
	};

	/** 数据库名称，由用户账号加后缀组成 */
	private static String DB_NAME = "";

	/** 数据库版本号 */
	private static final int DB_VERSION = 2;

	/** 数据库名称 后缀 */
	public static final String DB_NAME_SUFFIX = "_ebei";

	private static CommonDBHelper DBHelper = null;
	
	private static Context mContext;

	/**
	 * Reads the static mContext and DB_NAME, so it is reached only through getDBHelper after both
	 * are set; opening the writable database here creates or upgrades the file at once.
	 */
	public CommonDBHelper() {
		super(mContext, DB_NAME, null, DB_VERSION, model_Classes);
		getWritableDatabase();
	}

	/**这里方法将数据库创建委托给DBOperateSQLiteHelper，减少该类代码量并且解耦代码*/
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
	}

	/**这里跟据用户账号判断该函数被调用时是否需要重建数据库,目的是保证数据库中储存当前登录用户数据*/
	public static CommonDBHelper getDBHelper(String userId) {
		if (mContext == null) {
			mContext = EbeiApplication.getContext();
		}
		if (StringUtil.isStringNullOrEmpty(userId)) {
			userId = EbeiApplication.getUserAccount();
		}
		// The name is set only while empty, so a different userId is ignored until changeDBHelper
		// clears it; userId abc gives abc_ebei.db.
		if (StringUtil.isStringNullOrEmpty(DB_NAME)) {
			DB_NAME = userId + DB_NAME_SUFFIX + ".db";
		}
		if (mContext != null && !StringUtil.isStringNullOrEmpty(DB_NAME)) {
			if (DBHelper == null) {
				DBHelper = new CommonDBHelper();
			} else if (DBHelper != null
					&& !DB_NAME.equals(DBHelper.getDatabaseName())) {
				// Rebuilds when the cached instance points at a different file.
				DBHelper.close();
				DBHelper = new CommonDBHelper();
			}
		}
		return DBHelper;
	}

	public static CommonDBHelper getDBHelper() {
		return getDBHelper(null);
	}
	
	/**关闭当前数据库实例并切换到新的数据库实例*/
	public static void changeDBHelper(String userId) {
		if (DBHelper != null) {
			// DAOs are told before the close; the list is then cleared, so each DAO must register
			// again after a switch.
			for (DBChangeInterface dao : daoManager) {
				dao.DBChange();
			}
			DBHelper.close();
			DB_NAME = null;
			DBHelper = null;
		}
		daoManager.clear();
		getDBHelper(userId);
	}

	/**获取数据库名称*/
	public static String getDbName() {
		return DB_NAME;
	}

	/**获取数据库版本号*/
	public static int getDbVersion() {
		return DB_VERSION;
	}

	/**数据库切换时需要通知的DAO*/
	private static List<DBChangeInterface> daoManager = new ArrayList<DBChangeInterface>();
	public static void addToDaoManager(DBChangeInterface dao) {
		daoManager.add(dao);
	}
}
