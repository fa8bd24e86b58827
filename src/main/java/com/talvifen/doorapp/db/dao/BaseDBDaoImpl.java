/*
 * Generic reflection-based DAO: an entity class maps to a table through its @Table name and the
 * @Column annotations on its getters. Entities are written by reading those getters into
 * ContentValues, and read back by calling the matching setter for each cursor column. Every
 * database call runs under one static lock shared by all DAO instances, and public methods first
 * reopen the database from the helper when the handle is missing or closed. Insert-or-update
 * methods check the row count by primary key and then delegate to the update or insert paths; the
 * list variants batch their writes in a transaction.
 */
package com.talvifen.doorapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvifen.doorapp.db.DBOperateSQLiteHelper;
import com.talvifen.doorapp.db.DBSQLiteOpenHelper;
import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.Id;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class BaseDBDaoImpl<T> implements BaseDBDao<T> {

	/**
	 * Modes for setContentValues; update mode also leaves the primary-key column out of the
	 * values.
	 */
	protected static final int METHOD_INSERT = 0;
	protected static final int METHOD_UPDATE = 1;

	/**
	 * Entity type; its no-arg constructor creates one instance per row read.
	 */
	protected Class<T> clazz;
	protected List<Method> allMethods;
	protected Method primaryKeyMethod;
	protected String primaryKey;
	protected String TAG;
	/**
	 * Static, so one lock serialises database calls across all DAO instances and entity types.
	 */
	protected static final ReentrantLock lock = new ReentrantLock();// 可重入锁
	protected String tableName;
	protected SQLiteDatabase db = null;
	protected DBSQLiteOpenHelper dbHelper;

	public BaseDBDaoImpl(DBSQLiteOpenHelper helper, Class<T> clz) {
		dbHelper = helper;
		// Without an explicit class, the type argument is read from the generic superclass, so
		// this path needs a subclass declared with a concrete type, e.g. extends
		// BaseDBDaoImpl<User>.
		if (clz == null) {
			ParameterizedType type = (ParameterizedType) super.getClass()
					.getGenericSuperclass();
			clazz = (Class<T>) type.getActualTypeArguments()[0];
		} else {
			clazz = clz;
		}
		TAG = clazz.getName();
		if (clazz.isAnnotationPresent(Table.class)) {
			Table table = clazz.getAnnotation(Table.class);
			tableName = table.name();
		}
		allMethods = DBOperateSQLiteHelper.joinMethods(clazz
				.getDeclaredMethods());
		for (Method method : allMethods) {
			if (method.isAnnotationPresent(PrimaryKey.class)) {
				primaryKeyMethod = method;
				primaryKey = method.getAnnotation(Column.class).name();
				break;
			}
		}
		// Opens the handle up front so the first call normally finds it ready.
		checkDBOpened();
	}

	@Override
	public long insert(T entity) {
		if (entity == null) {
			return -1;
		}
		checkDBOpened();
		long result = -1;
		try {
			lock.lock();
			// 通过反射获得类的字段
			// 获得属性
			// 获得属性值
			ContentValues cv = new ContentValues();
			// The returned SQL text is only logged; the insert itself uses cv.
			String sql = setContentValues(entity, cv, METHOD_INSERT);

			// Returns the new row id, or -1 on failure.
			result = db.insert(tableName, null, cv);
			Log.i("", "sql:" + sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public long[] insertList(List<T> entityList) {
		if (entityList == null) {
			return new long[] {};
		}
		checkDBOpened();
		// One row id per entity, -1 for a failed insert. If anything throws, the whole batch rolls
		// back and every position is -1.
		long[] result = new long[entityList.size()];
		try {
			lock.lock();
			if (entityList.size() > 20) {
			}
			db.beginTransaction();
			for (int position = 0; position < entityList.size(); position++) {
				T entity = entityList.get(position);
				ContentValues cv = new ContentValues();
				setContentValues(entity, cv, METHOD_INSERT);
				result[position] = db.insert(tableName, null, cv);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Arrays.fill(result, -1);
		} finally {
			db.endTransaction();
			lock.unlock();
		}
		return result;
	}

	@Override
	public long update(ContentValues contentValues, String whereClause,
			String[] whereArgs) {
		checkDBOpened();
		long result = -1;
		try {
			lock.lock();
			// Returns the number of rows changed.
			result = db.update(tableName, contentValues, whereClause, whereArgs);
			Log.i(TAG, "sql:[update]: update " + tableName + " set "
					+ contentValues.toString() + " where " + whereClause
					+ whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "update error");
		} finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public long update(T entity, String whereClause, String[] whereArgs) {
		if (entity == null) {
			return -1;
		}
		checkDBOpened();
		long result = -1;
		try {
			lock.lock();
			ContentValues cv = new ContentValues();
			// A blank whereClause with a known key rewrites the filter to the entity's key: key 42
			// with key column id gives 'id = ?' and args ['42'].
			if (isOperationByPrimaryKey(whereClause)) {
				Object key = primaryKeyMethod.invoke(entity);
				whereClause = primaryKey + " = ?";
				whereArgs = new String[] { String.valueOf(key) };
			}
			// Update mode skips null getters, @Id and the key, so null fields leave stored values
			// untouched.
			String sql = setContentValues(entity, cv, METHOD_UPDATE);
			result = db.update(tableName, cv, whereClause, whereArgs);
			Log.i(TAG, "sql:[update]: update " + tableName + " set " + sql
					+ " where " + whereClause + whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "update error");
		} finally {
			lock.unlock();
		}
		return result;
	}

	@Override
	public long[] updateList(List<T> entityList) {
		if (entityList == null) {
			return new long[] {};
		}
		checkDBOpened();
		long[] result = new long[entityList.size()];
		try {
			lock.lock();
			db.beginTransaction();
			for (int position = 0; position < entityList.size(); position++) {
				T entity = entityList.get(position);
				ContentValues cv = new ContentValues();
				// whereClause is always null here, so entities are matched by primary key; with no
				// key, no row is matched and the entity's position is -1.
				String whereClause = null;
				String[] whereArgs = null;
				if (isOperationByPrimaryKey(whereClause)) {
					Object key = primaryKeyMethod.invoke(entity);
					whereClause = primaryKey + " = ?";
					whereArgs = new String[] { String.valueOf(key) };
				} else {
					result[position] = -1;
					continue;
				}
				setContentValues(entity, cv, METHOD_UPDATE);
				result[position] = db.update(tableName, cv, whereClause, whereArgs);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "updateList error");
		} finally {
			db.endTransaction();
			lock.unlock();
		}
		return result;
	}

	@Override
	public long insertOrUpdate(T entity) {
		if (entity == null) {
			return -1;
		}
		String whereClause = null;
		// whereClause is null here, so this is true exactly when the class has a primary key.
		if (isOperationByPrimaryKey(whereClause)) {
			try {
				// 如果设置了主键，则根据主键查询
				Object id = primaryKeyMethod.invoke(entity);
				whereClause = primaryKey + " = ?";
				String[] whereArgs = new String[] { String.valueOf(id) };
				if (queryCount(whereClause, whereArgs) > 0) {
					// 如果存在唯一的，那么更新数据
					return update(entity, whereClause, whereArgs);
				}
			} catch (Exception e) {
				// A failed key read falls through to a plain insert.
				e.printStackTrace();
			}
		}
		return insert(entity);
	}

	@Override
	public long insertOrUpdate(T entity, String whereClause, String[] whereArgs) {
		if (entity == null) {
			return -1;
		}
		try {
			// When rows match, update reuses the same filter; if that filter is blank, update
			// switches to the primary key instead.
			if (queryCount(whereClause, whereArgs) > 0) {
				// 如果存在唯一的，那么更新数据
				return update(entity, whereClause, whereArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return insert(entity);
	}

	@Override
	public long insertOrUpdateList(List<T> entityList) {
		if (entityList == null || entityList.isEmpty()) {
			return 0;
		}
		long result = 0;
		List<T> insertList = new ArrayList<T>();
		List<T> updateList = new ArrayList<T>();
		String whereClause = null;
		String[] whereArgs = null;
		if (isOperationByPrimaryKey(whereClause)) {
			for (T entity : entityList) {
				try {
					// 如果设置了主键，则根据主键查询
					Object id = primaryKeyMethod.invoke(entity);
					whereClause = primaryKey + " = ?";
					whereArgs = new String[] { String.valueOf(id) };
				} catch (Exception e) {
					e.printStackTrace();
					// Entities whose key cannot be read go into neither batch.
					continue;
				}
				if (queryCount(whereClause, whereArgs) > 0) {
					// 如果存在唯一的，那么更新数据
					updateList.add(entity);
					continue;
				}
				insertList.add(entity);
			}
		} else {
			// 如果没有设置主键，直接插入，这样会造成垃圾数据哦
			insertList.addAll(entityList);
		}
		if (insertList.size() > 0) {
			// The result counts entities handed to each batch, not rows changed: 3 new and 2
			// existing entities give 5 whatever each write returned.
			result = insertList(insertList).length;
		}
		if (updateList.size() > 0) {
			result += updateList(updateList).length;
		}
		return result;
	}

	@Override
	public String setContentValues(T entity, ContentValues cv, int type)
			throws InvocationTargetException, InstantiationException,
			IllegalAccessException {
		StringBuffer strField = new StringBuffer("(");
		StringBuffer strValue = new StringBuffer(" values(");
		StringBuffer strUpdate = new StringBuffer(" ");
		// For each getter: read its value by reflection, put it into cv as text, and append it to
		// the log string.
		for (Method method : allMethods) {
			Column column = method.getAnnotation(Column.class);
			// 获得属性名
			String name = column.name();
			method.setAccessible(true);
			// 获得属性值
			Object value = method.invoke(entity);
			// 将id的属性剔除掉，因为它是自增长，不需要我们来管理
			if (value == null || method.isAnnotationPresent(Id.class)
					|| (type == METHOD_UPDATE && method.isAnnotationPresent(PrimaryKey.class))) {
				continue;
			}
			// Each value is stored as its String.valueOf text, e.g. true becomes 'true' and 3
			// becomes '3'.
			cv.put(name, String.valueOf(value));
			if (type == METHOD_INSERT) {
				strField.append(name).append(",");
				strValue.append("'").append(value).append("',");
			} else {
				strUpdate.append(name).append("=").append("'").append(value)
						.append("',");
			}
		}
		String sql;
		if (type == METHOD_INSERT) {
			// Drops the trailing comma; with name 'a' and age 3 the insert text is (name,age)
			// values('a','3').
			strField.deleteCharAt(strField.length() - 1).append(")");
			strValue.deleteCharAt(strValue.length() - 1).append(")");
			sql = strField.toString() + strValue.toString();
		} else {
			// With the same values the update text is " name='a',age='3' " once the last comma is
			// removed.
			sql = strUpdate.deleteCharAt(strUpdate.length() - 1).append(" ")
					.toString();
		}
		return sql;
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		checkDBOpened();
		// The lock covers only the call; the caller owns the returned cursor and must close it.
		lock.lock();
		try {
			return db.rawQuery(sql, selectionArgs);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Cursor queryCursor(String[] columns, String whereClause,
			String[] whereArgs) {
		checkDBOpened();
		lock.lock();
		try {
			return db.query(tableName, columns, whereClause,
					whereArgs, null, null, null);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public T query(String[] columns, String whereClause, String[] whereArgs) {
		checkDBOpened();
		Cursor cursor = null;
		lock.lock();
		try {
			cursor = db.query(tableName, columns, whereClause, whereArgs, null,
					null, null);
		} finally {
			lock.unlock();
		}
		T t = null;
		try {
			if (cursor != null) {
				// On an empty result moveToFirst leaves the cursor after last, so the loop is
				// skipped and null is returned; otherwise only the first row is mapped.
				cursor.moveToFirst();
				String[] columnNames = cursor.getColumnNames();
				while (!cursor.isAfterLast()) {
					if (t == null) {
						t = clazz.newInstance();
					}
					getEntityFromCursor(t, cursor, columnNames);
					break;// 只访问第一个
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		closeCursor(cursor);
		return t;
	}

	@Override
	public List<T> queryList(String[] columns, String whereClause,
			String[] whereArgs) {
		// Defaults to DISTINCT with no grouping, ordering or limit.
		return queryList(true, columns, whereClause, whereArgs, null, null,
				null, null);
	}

	@Override
	public List<T> queryList(String[] columns, String whereClause,
			String[] whereArgs, String groupBy) {
		return queryList(true, columns, whereClause, whereArgs, groupBy, null,
				null, null);
	}

	@Override
	public List<T> queryList(boolean distinct, String[] columns,
			String whereClause, String[] whereArgs, String groupBy,
			String having, String orderBy, String limit) {
		checkDBOpened();
		List<T> list = new ArrayList<T>();
		Cursor cursor;
		lock.lock();
		try {
			// Only the query runs under the lock; rows are mapped after it is released.
			cursor = db.query(distinct, tableName, columns, whereClause,
					whereArgs, groupBy, having, orderBy, limit);
		} finally {
			lock.unlock();
		}
		try {
			getListFromCursor(list, cursor, columns);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		closeCursor(cursor);
		return list;
	}

	public List<T> queryList(String sql, String[] selectionArgs) {
		// Column names are the text between lowercase 'select' and 'from', split on commas and
		// trimmed: 'select a, b from t' gives [a, b]; if either word is missing in lowercase, the
		// substring call throws.
		String[] columnNames = sql.substring(sql.indexOf("select") + 6,
				sql.indexOf("from")).split(",");
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = columnNames[i].trim();
		}
		checkDBOpened();
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		cursor = rawQuery(sql, selectionArgs);
		try {
			getListFromCursor(list, cursor, columnNames);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		closeCursor(cursor);
		return list;
	}

	@Override
	public int queryCount(String whereClause, String[] whereArgs) {
		checkDBOpened();
		int count = 0;
		lock.lock();
		try {
			// Counts by fetching every matching row with all columns and reading getCount.
			Cursor cursor = db.query(tableName, null, whereClause, whereArgs,
					null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
			closeCursor(cursor);
		} finally {
			lock.unlock();
		}
		return count;
	}

	@Override
	public void getListFromCursor(List<T> list, Cursor cursor, String[] columns)
			throws IllegalAccessException, InstantiationException {
		if (cursor == null) {
			Log.i(TAG, "查询的游标为空");
			return;
		}
		if (list == null) {
			list = new ArrayList<T>();
		}
		cursor.moveToFirst();
		// Each row becomes a fresh instance, filled using the cursor's own column names.
		while (!cursor.isAfterLast()) {
			T entity = clazz.newInstance();
			getEntityFromCursor(entity, cursor, cursor.getColumnNames());
			list.add(entity);
			cursor.moveToNext();
		}
	}

	@Override
	public void getEntityFromCursor(T entity, Cursor cursor, String[] columns)
			throws IllegalAccessException, InstantiationException {
		// Nothing is set when the cursor is null, empty or past its last row.
		if (cursor == null || cursor.getCount() < 1 || cursor.isAfterLast()) {
			Log.i(TAG, "查询的游标为空");
			return;
		}
		if (entity == null) {
			entity = clazz.newInstance();
		}
		List<String> columnNames = null;
		if (columns != null) {
			columnNames = Arrays.asList(columns);
		}
		// 循环遍历字段
		for (Method method : allMethods) {
			Column column = method.getAnnotation(Column.class);
			Class<?> fieldType = method.getReturnType();
			// Getters whose column is absent from the supplied names are skipped, leaving that
			// field at its default.
			if (columnNames != null
					&& !columnNames.contains(column.name())) {
				continue;
			}
			Method set;
			String getName = method.getName();
			// 反射调用 set 方法
			String setName;
			// The setter name comes from the getter: getUserName gives setUserName, isActive gives
			// setActive; any other getter name is skipped.
			if ("get".equals(getName.substring(0, 3))) {
				setName = "set" + getName.substring(3);
			} else if ("is".equals(getName.substring(0, 2))) {
				setName = "set" + getName.substring(2);
			} else {
				Log.i(TAG, "未找到 " + getName + " 对应的set方法");
				continue;
			}
			try {
				// The setter must be declared on the entity class itself and take exactly the
				// getter's return type.
				set = clazz.getDeclaredMethod(setName, fieldType);
				// Integers are read natively; every other type is read as text and parsed, e.g.
				// Boolean.valueOf gives true only for 'true' in any letter case, which matches how
				// setContentValues stores booleans.
				if (int.class == fieldType || Integer.class == fieldType) {
					set.invoke(entity, cursor.getInt(cursor
							.getColumnIndex(column.name())));
				} else {
					String value = cursor.getString(cursor
							.getColumnIndex(column.name()));
					if (String.class == fieldType) {
						set.invoke(entity, value);
					} else if (long.class == fieldType
							|| Long.class == fieldType) {
						set.invoke(entity, Long.valueOf(value));
					} else if (long.class == fieldType
							|| Long.class == fieldType) {
						set.invoke(entity, Long.valueOf(value));
					} else if (float.class == fieldType
							|| Float.class == fieldType) {
						set.invoke(entity, Float.valueOf(value));
					} else if (double.class == fieldType
							|| Double.class == fieldType) {
						set.invoke(entity, Double.valueOf(value));
					} else if (boolean.class == fieldType
							|| Boolean.class == fieldType) {
						set.invoke(entity, Boolean.valueOf(value));
					} else {
						set.invoke(entity, value);
					}
				}
			} catch (NoSuchMethodException e) {
				// A failed column is logged and skipped, so the remaining columns are still
				// filled.
				e.printStackTrace();
				Log.i(TAG, setName + " 失败");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				Log.i(TAG, setName + " 失败");
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Log.i(TAG, setName + " 失败");
			}
		}
	}

	/**
	 * 判断是否设置了主键并且whereClause为空
	 */
	protected boolean isOperationByPrimaryKey(String whereClause) {
		// True only for a null or blank filter on a class with a non-empty key column.
		if ((whereClause == null || whereClause.trim().length() <= 0)
				&& primaryKey != null && primaryKey.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 删除符合条件的记录
	 * 
	 * @return 返回删除的数量
	 */
	@Override
	public long delete(String whereClause, String[] whereArgs) {
		checkDBOpened();
		long result = -1;
		try {
			lock.lock();
			// Returns rows deleted, or -1 if the call throws.
			result = db.delete(tableName, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * 删除所有记录
	 * 
	 * @return 返回删除的数量
	 */
	@Override
	public long deleteAll() {
		checkDBOpened();
		long result = -1;
		try {
			lock.lock();
			result = db.delete(tableName, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return result;
	}

	protected void checkDBOpened() {
		// Checked without the lock, then checked again under it in startReadableDatabase, so two
		// threads do not both reopen the database.
		if (db == null || !db.isOpen()) {
			startReadableDatabase();
		}
	}

	protected void startReadableDatabase() {
		try {
			lock.lock();
			if (db == null || !db.isOpen()) {
				// getReadableDatabase normally returns the same writable database; a failure is
				// printed and leaves db as it was.
				db = dbHelper.getReadableDatabase();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
}
