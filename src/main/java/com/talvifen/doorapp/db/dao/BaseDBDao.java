/*
 * Generic data-access contract for one entity type T. Entities become rows through ContentValues,
 * and rows become entities again through cursors. Writes report long results, one per entity for
 * the list forms except insertOrUpdateList. The reflective helpers setContentValues,
 * getListFromCursor and getEntityFromCursor declare reflection exceptions for callers to handle.
 */
package com.talvifen.doorapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * 数据库通用操作接口
 */
public interface BaseDBDao<T> {

	long insert(T entity);

	long[] insertList(List<T> entityList);

	long update(ContentValues contentValues, String whereClause, String[] whereArgs);

	long update(T entity, String whereClause, String[] whereArgs);

	long[] updateList(List<T> entityList);

	long insertOrUpdate(T entity);

	long insertOrUpdate(T entity, String whereClause, String[] whereArgs);

	long insertOrUpdateList(List<T> entityList);

	String setContentValues(T entity, ContentValues cv, int type)
			throws InvocationTargetException, InstantiationException,
			IllegalAccessException;

	Cursor rawQuery(String sql, String[] selectionArgs);

	Cursor queryCursor(String[] columns, String whereClause, String[] whereArgs);

	T query(String[] columns, String whereClause, String[] whereArgs);

	List<T> queryList(String[] columns, String whereClause, String[] whereArgs);

	List<T> queryList(String[] columns, String whereClause, String[] whereArgs,
			String groupBy);

	/**
	 * The parameter list follows the full form of SQLiteDatabase.query: distinct, columns,
	 * selection and its args, group by, having, order by, limit.
	 */
	List<T> queryList(boolean distinct, String[] columns, String whereClause,
			String[] whereArgs, String groupBy, String having, String orderBy,
			String limit);

	int queryCount(String whereClause, String[] whereArgs);

	void getListFromCursor(List<T> list, Cursor cursor, String[] columns)
			throws IllegalAccessException, InstantiationException;

	void getEntityFromCursor(T entity, Cursor cursor, String[] columns)
			throws IllegalAccessException, InstantiationException;

	long delete(String whereClause, String[] whereArgs);

	long deleteAll();
}
