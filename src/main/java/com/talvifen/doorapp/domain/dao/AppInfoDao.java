/*
 * Gives one shared DAO for the AppInfo table. On creation the instance registers with
 * CommonDBHelper, and DBChange drops it, so the next getInstance builds a new one on the current
 * database helper.
 */
package com.talvifen.doorapp.domain.dao;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBChangeInterface;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.AppInfo;

import java.util.List;

/**
 * 已下载的H5应用表操作
 */
public class AppInfoDao extends BaseDBDaoImpl<AppInfo> implements DBChangeInterface {

	private static AppInfoDao instance;

	private AppInfoDao() {
		super(CommonDBHelper.getDBHelper(), null);
		CommonDBHelper.addToDaoManager(this);
	}

	public static synchronized AppInfoDao getInstance() {
		if (instance == null) {
			instance = new AppInfoDao();
		}
		return instance;
	}

	/**
	 * 数据库切换后重新创建
	 */
	@Override
	public void DBChange() {
		instance = null;
	}

	/**
	 * 按条件查询应用列表，条件为null时查询全部
	 */
	public List<AppInfo> getAppList(String filter) {
		return queryList(null, filter, null);
	}
}
