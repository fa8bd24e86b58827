/*
 * Reads the app's version name from the package manager, returning "" if it is missing or the
 * lookup fails.
 */
package com.talvifen.library.util;

import android.content.Context;

public class VersionUtil {
	/**
	 * 当前应用的版本名，取不到时返回""
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}
}
