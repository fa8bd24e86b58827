/*
 * One-method callback, called on implementers when the database in use changes.
 */
package com.talvifen.doorapp.db;

/**
 * 数据库切换时通知DAO
 */
public interface DBChangeInterface {
	void DBChange();
}
