/*
 * Reads and updates the EMessage table through one shared DAO. The DAO registers with
 * CommonDBHelper and is rebuilt after a database change.
 */
package com.talvifen.doorapp.domain.dao;

import android.content.ContentValues;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBChangeInterface;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.EMessage;

import java.util.List;

/**
 * 消息表操作
 */
public class EMessageDao extends BaseDBDaoImpl<EMessage> implements DBChangeInterface {

	private static EMessageDao instance;

	private EMessageDao() {
		super(CommonDBHelper.getDBHelper(), null);
		CommonDBHelper.addToDaoManager(this);
	}

	public static synchronized EMessageDao getInstance() {
		if (instance == null) {
			instance = new EMessageDao();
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
	 * 每种消息类型的最新一条，按时间倒序
	 */
	public List<EMessage> getMessageList() {
		// Groups rows by typeId and selects max(time) next to all columns. SQLite then takes the
		// other columns from the row holding the maximum, so each type yields its newest message.
		return queryList(false, new String[] { "*", "max(time)" }, null, null,
				"typeId", null, "time desc", null);
	}

	/**
	 * 将某类型的消息全部置为已读
	 * 
	 * @return 更新的条数，失败返回-1
	 */
	public long setMessageReadByType(String typeId) {
		ContentValues cv = new ContentValues();
		// Every row of the type is updated at once, whether or not it was already read.
		cv.put("readFlag", "1");
		return update(cv, "typeId = ?", new String[] { typeId });
	}

	/**
	 * 分页查询某类型的消息，按时间倒序
	 * 
	 * @param page 页码，从1开始
	 */
	public List<EMessage> getMessageListWithPage(String typeId, int page, int size) {
		// The limit string is "offset,count": page 2 with size 20 gives "20,20", which skips 20
		// rows and takes 20, and page 1 gives "0,20".
		return queryList(false, null, "typeId = ?", new String[] { typeId },
				null, null, "time desc", (page - 1) * size + "," + size);
	}
}
