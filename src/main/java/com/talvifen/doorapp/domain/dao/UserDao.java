/*
 * Reads users from t_user through one shared DAO, registered with CommonDBHelper and rebuilt after
 * a database change.
 */
package com.talvifen.doorapp.domain.dao;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBChangeInterface;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.User;

/**
 * 用户表操作
 */
public class UserDao extends BaseDBDaoImpl<User> implements DBChangeInterface {

	private static UserDao instance;

	private UserDao() {
		super(CommonDBHelper.getDBHelper(), null);
		CommonDBHelper.addToDaoManager(this);
	}

	public static synchronized UserDao getInstance() {
		if (instance == null) {
			instance = new UserDao();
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
	 * 按账号查询用户，没有时返回null
	 */
	public User getUserByAccount(String userAccount) {
		// Matches on the primary-key column, so at most one user is returned.
		return query(null, "userAccount = ?", new String[] { userAccount });
	}
}
