/*
 * Provides a lazily created process-wide singleton over one SharedPreferences file, with typed get
 * and put methods; each put writes asynchronously via apply.
 */
package com.talvifen.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取
 */
public class SPManager {
	private static final String SP_NAME = "ebei_sp";
	private static SPManager instance;
	private SharedPreferences sp;

	private SPManager(Context context) {
		// Uses the application context, so the stored singleton keeps no reference to an activity.
		sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The first caller's context creates the instance; later contexts are ignored.
	 */
	public static synchronized SPManager getInstance(Context context) {
		if (instance == null) {
			instance = new SPManager(context);
		}
		return instance;
	}

	public String get(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public boolean get(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public int get(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public void put(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public void put(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	public void put(String key, int value) {
		sp.edit().putInt(key, value).apply();
	}

	public void remove(String key) {
		// Same as removeKeyAndValue.
		removeKeyAndValue(key);
	}

	public void removeKeyAndValue(String key) {
		sp.edit().remove(key).apply();
	}
}
