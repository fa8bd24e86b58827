/*
 * Parses an int leniently, returning 0 for null or unparsable text.
 */
package com.talvifen.library.util;

public class MathUtil {
	/**
	 * 字符串转整数，无法转换时返回0
	 */
	public static int parseInt(String str) {
		try {
			// Surrounding spaces are trimmed; null and non-numeric text both land in the catch.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
