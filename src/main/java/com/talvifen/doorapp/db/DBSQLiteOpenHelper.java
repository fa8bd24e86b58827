/*
 * Base helper that stores the model classes and, when the platform opens a new database or one
 * older than the requested version, hands them to DBOperateSQLiteHelper to build the schema.
 */
package com.talvifen.doorapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class DBSQLiteOpenHelper extends SQLiteOpenHelper {

	private Class<?>[] modelClasses;

	public DBSQLiteOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version, Class<?>[] classes) {
		super(context, name, factory, version);
		modelClasses = classes;
		Log.e("", "init DB:" + name + " version:" + version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("DBSQLiteHelper", "onCreate DB");
		DBOperateSQLiteHelper.createTablesByClasses(db, modelClasses);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("DBSQLiteHelper", "onUpgrade oldVersion:" + oldVersion
				+ " newVersion:" + newVersion);
		// Upgrade reruns table creation first, then passes the same classes to
		// createColumnByClasses.
		onCreate(db);
		DBOperateSQLiteHelper.createColumnByClasses(db, modelClasses);
	}

}
