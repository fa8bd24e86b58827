/*
 * String helpers for null and blank checks, default values, joining collections, reading one key
 * from JSON text, lenient number parsing and comparing strings by the numbers inside them.
 * Emptiness is defined in isEmpty and widened by isStringNullOrEmpty to the literal "null", and
 * getDefaultString, encodeMessageToString, formatWithDecimal and both parsers use the wider test,
 * so "null" is handled like a missing value. compareTo builds on getNumbers and isNumberStr. No
 * state is kept between calls.
 */
package com.talvifen.library.util;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	/**
	 * 判断字符串是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// A string of only whitespace counts as empty.
		return (str == null || str.equals("") || str.trim().equals("")) ? true
				: false;
	}

	/**
	 * 判断字符串是否为空,包括字符串"null"
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isStringNullOrEmpty(String str) {
		// The literal text "null" is treated as empty too, matched case-sensitively.
		return (isEmpty(str) || str.equals("null")) ? true : false;
	}

	/**
	 * 当字符串为空的时候，返回“”，非null
	 * @param string
	 * @return
     */
	public static String getDefaultString(String string) {
		return isStringNullOrEmpty(string) ? "" : string;
	}

	/**
	 * 当字符串为空的时候，返回默认值，非null
	 * @param string
	 * @param sDefault
     * @return
     */
	public static String getDefaultString(String string,String sDefault) {
		return !isStringNullOrEmpty(string) ? string : sDefault;
	}

    /**
     * 将集合或数组格式化(List中的重复数据在添加的时候去除)
     * @param obj
     * @param separater 分隔符，如单引号
     * @return
     */
    public static String convertToString(Object obj, String separater) {
        // Set and array items are joined in iteration order; a List keeps only the first
        // occurrence of each item; any other type yields "". For List ["a","b","a"] with "'" the
        // result is "'a','b'".
        String retStr = "";
        if(obj instanceof Set){
            Set<String> idSet = (Set<String>) obj;
            boolean isFirstEntry = true;
            for (String id : idSet) {
                if(!isFirstEntry){
                    retStr += "," + separater + id + separater;
                } else {
                    retStr = separater + id + separater;
                    isFirstEntry = false;
                }
            }
        }else if(obj instanceof List){
            List<String> idList = (List<String>) obj;
            for (int i=0;i<idList.size();i++) {
                String id = idList.get(i);
                if(i != 0){
                    if(!idList.subList(0, i).contains(id)){
                        retStr += "," + separater + id + separater;
                    }
                } else {
                    if(!retStr.contains(id)){
                        retStr = separater + id + separater;
                    }
                }
            }
        }else if(obj instanceof String[]){
            String[] strArr = (String[]) obj;
            boolean isFirstEntry = true;
            for (String id : strArr) {
                if(!isFirstEntry){
                    retStr += "," + separater + id + separater;
                } else {
                    retStr = separater + id + separater;
                    isFirstEntry = false;
                }
            }
        }
        return retStr;
    }

    /**
     * 处理消息字符串，获取指定的key值内容
     * @param message
     * @param key
     * @return
     */
    public static String encodeMessageToString(String message, String key) {
        String str = "";
        if(!isStringNullOrEmpty(message)){
            try {
                JSONObject object = new JSONObject(message);
                // optString returns "" for a missing key; malformed JSON is printed and also
                // yields "".
                str = object.optString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

	/**
	 * 格式化数据，保留指定个数小数，通过0个数表示(例如3位小数是:0.000)
	 * @param str
	 * @param count
     * @return
     */
	public static String formatWithDecimal(String str, int count) {
		// The pattern has count zeros after the point: count 2 gives "0.00", so "3.14159" formats
		// as "3.14".
		String format = "0.";
		for (int i = 0; i < count; i++) {
			format += "0";
		}
		if (!isStringNullOrEmpty(str)) {
			DecimalFormat myformat = new DecimalFormat(format);
			str = myformat.format(Double.valueOf(str));
		} else {
			// Empty input returns the pattern text itself, such as "0.00"; non-numeric input
			// throws NumberFormatException from Double.valueOf.
			str = format;
		}
		return str;
	}

	/**
	 * 获取json对象中的key值字段
	 * @param str
	 * @param key
	 * @return
     */
	public static String getJsonString(String str, String key) {
		String result = "";
		try {
			// Every exception, including null or malformed input, is swallowed and gives "".
			JSONObject jsonObject = new JSONObject(str);
			result = jsonObject.optString(key);
		} catch (Exception e) {}
		return result;
	}

	/**
	 * 针对Integer的转换
	 *
	 * @param str
	 * @return
	 */
	public static int parseInt(String str) {
		int result = 0;
		try {
			if(!isStringNullOrEmpty(str)) {
				// Empty, "null", non-numeric or out-of-range text such as "12a" or "99999999999"
				// all give 0.
				result = Integer.valueOf(str);
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * 针对Double的转换
	 *
	 * @param str
	 * @return
	 */
	public static double parseDouble(String str) {
		double result = .0d;
		try {
			if (!isStringNullOrEmpty(str)) {
				// Empty, "null" and unparseable text all give 0.0.
				result = Double.valueOf(str);
			}
		} catch (Exception e) {}
		return result;
	}

	public static boolean isNumberStr(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Accepts only ASCII '0' to '9'; an empty string returns true and null throws.
			if(chars[i] < 48 || chars[i] > 57){
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取字符串中所有的数字
	 *
	 * @param content
	 * @return
	 */
	public static List<String> getNumbers(String content) {
		List<String> result = new ArrayList<>();
		// Collects each run of ASCII digits in order: "v12.3b" gives ["12","3"].
		Pattern pattern = Pattern.compile("\\d+");
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			result.add(matcher.group(0));
		}
		return result;
	}

	/**
	 * 当大于rhsNum时，返回正数
	 *
	 * @param lhsName
	 * @param rhsName
	 * @return
	 */
	public static int compareTo(String lhsName, String rhsName) {
		int result = 0;
		List<String> lhsNums = getNumbers(lhsName);
		List<String> rhsNums = getNumbers(rhsName);
		int length = Math.min(lhsNums.size(), rhsNums.size());
		// Digit runs are compared pair by pair as BigInteger values, so "file2" sorts before
		// "file10"; leading zeros and all text between numbers are ignored, so "a01" equals "b1".
		for (int i = 0; i < length; i++) {
			try {
				String lhsNum = lhsNums.get(i);
				String rhsNum = rhsNums.get(i);
				if(isNumberStr(lhsNum)){
					result = new BigInteger(lhsNum).compareTo(new BigInteger(rhsNum));
				} else {
					result = lhsNum.compareTo(rhsNum);
				}
				if(result != 0){
					return result;
				}
			} catch (Exception e){
			}
		}
		// When every shared pair is equal, the string with more numbers is larger; with no numbers
		// on either side the result is 0.
		if(lhsNums.size() - rhsNums.size() != 0){
			result = lhsNums.size() - rhsNums.size();
		}
		return result;
	}
}
