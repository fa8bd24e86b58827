/*
 * Builds SQLite schema from annotated entity classes. A class needs @Table, and each get- or
 * is-method carrying @Column becomes a column. createTablesByClasses creates tables that don't
 * exist yet. createColumnByClasses adds columns that are in the class but missing from an existing
 * table. Both skip classes without @Table and use joinMethods to pick the columns.
 */
package com.talvifen.doorapp.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.Id;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 根据实体类的注解建表、补列
 */
public class DBOperateSQLiteHelper {

	/**
	 * 建表，列均为TEXT，@Id列为自增长主键
	 */
	public static void createTablesByClasses(SQLiteDatabase db, Class<?>[] classes) {
		for (Class<?> clazz : classes) {
			Table table = clazz.getAnnotation(Table.class);
			if (table == null) {
				continue;
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
					.append(table.name()).append(" (");
			// getDeclaredMethods returns methods in no set order, so column order can differ from
			// the class.
			List<Method> methods = joinMethods(clazz.getDeclaredMethods());
			for (int i = 0; i < methods.size(); i++) {
				Method method = methods.get(i);
				sql.append(i > 0 ? ", " : "").append(method.getAnnotation(Column.class).name());
				if (method.isAnnotationPresent(Id.class)) {
					// @Id is checked before @PrimaryKey, so a method with both becomes the
					// autoincrement key. CrashInfo, for example, yields id INTEGER PRIMARY KEY
					// AUTOINCREMENT, time TEXT, content TEXT, in some order.
					sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
				} else if (method.isAnnotationPresent(PrimaryKey.class)) {
					sql.append(" TEXT PRIMARY KEY");
				} else {
					sql.append(" TEXT");
				}
			}
			db.execSQL(sql.append(")").toString());
		}
	}

	/**
	 * 升级时给已有的表补上实体类新增的列
	 */
	public static void createColumnByClasses(SQLiteDatabase db, Class<?>[] classes) {
		for (Class<?> clazz : classes) {
			Table table = clazz.getAnnotation(Table.class);
			if (table == null) {
				continue;
			}
			// LIMIT 0 returns no rows but still reports the column names; the table must already
			// exist.
			Cursor cursor = db.rawQuery("SELECT * FROM " + table.name() + " LIMIT 0", null);
			List<String> columns = Arrays.asList(cursor.getColumnNames());
			cursor.close();
			for (Method method : joinMethods(clazz.getDeclaredMethods())) {
				String name = method.getAnnotation(Column.class).name();
				if (!columns.contains(name)) {
					// Added columns are plain TEXT, because SQLite's ADD COLUMN cannot add a
					// primary key.
					db.execSQL("ALTER TABLE " + table.name() + " ADD COLUMN " + name + " TEXT");
				}
			}
		}
	}

	/**
	 * 取出带@Column注解的get/is方法
	 */
	public static List<Method> joinMethods(Method[] methods) {
		List<Method> list = new ArrayList<Method>();
		for (Method method : methods) {
			String name = method.getName();
			// Only declared methods are scanned, so inherited getters never become columns.
			if ((name.startsWith("get") || name.startsWith("is"))
					&& method.isAnnotationPresent(Column.class)) {
				list.add(method);
			}
		}
		return list;
	}
}
