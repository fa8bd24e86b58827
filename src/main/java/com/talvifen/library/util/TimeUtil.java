/*
 * Static helpers that turn date-time strings in the "yyyy-MM-dd HH:mm:ss" form into epoch
 * milliseconds, shift them and compare them, and that format the current time or a Date back into
 * text. Parsing mostly goes through getFormatTimestamp and getTimeMillis, which pad partial
 * strings so Timestamp.valueOf accepts them. Formatting mostly goes through the shared sdfTime
 * instance. The display and day helpers cut fixed character ranges, so they rely on that exact
 * layout.
 */
package com.talvifen.library.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 包含时间相关处理方法的类
 * 
 * 
 */
public class TimeUtil {

	/**
	 * Unit keys for getTimeWithDiff and calculateDiffTime, matched with equals; any other string
	 * falls to each method's default branch.
	 */
	public static final String UNIT_HOUR = "hour";
	public static final String UNIT_DAY = "day";
	public static final String UNIT_MINUTE = "minute";
	public static final String UNIT_SECOND = "second";

	/**
	 * One formatter shared by every method here that reads or writes the default "yyyy-MM-dd
	 * HH:mm:ss" layout.
	 */
	public static final SimpleDateFormat sdfTime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/**
	 * 获得当前系统时间
	 * 
	 * @return yyyy-MM-dd HH:mm:ss格式时间字符串
	 */
	public static String getCurrentTime() {
		return sdfTime.format(new Date());
	}

	/**
	 * 获得当前系统时间
	 * 
	 * @return 指定格式的时间字符串
	 */
	public static String getCurrentTime(String format) {
		// A null or empty pattern returns null instead of a string, so callers must handle null.
		if (StringUtil.isStringNullOrEmpty(format)) {
			return null;
		}
		return new SimpleDateFormat(format, Locale.CANADA).format(new Date());
	}

	/**
	 * 获得当前系统日期
	 * 
	 * @return 当前日期
	 */
	public static String getCurrentDay() {
		return getDayStrFromTime(getCurrentTime());
	}

	/**
	 * 从字符串时间获得时间的日期
	 * 
	 * @param time
	 * @return 时间字符串的日期
	 */
	public static String getDayStrFromTime(String time) {
		// Takes the first 10 characters, which is the "yyyy-MM-dd" part of a default-format
		// string; text shorter than 10 characters throws StringIndexOutOfBoundsException.
		return time.substring(0, 10);
	}

	/**
	 * 将Date转换为String
	 * 
	 * @param date
	 * @return
	 */
	public static String getDateToString(Date date) {
		return sdfTime.format(date);
	}

	/**
	 * 将Date转换为指定格式的String
	 * 
	 * @param date
	 * @return
	 */
	public static String getDateToString(Date date, String style) {
		SimpleDateFormat format = new SimpleDateFormat(style, Locale.CHINA);
		return format.format(date);
	}
	
	/**
	 * 将Date转换为String
	 * 
	 * @param date
	 * @param style
	 * @return
	 */
	public static String getDateToString(String date, String style) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(style, Locale.CHINA);
			// The string is normalised and parsed by getTimeMillis, then re-rendered in the
			// requested style.
			date = format.format(new Date(TimeUtil.getTimeMillis(date)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any parse or format failure the stack trace is printed and the input comes back
		// unchanged, not null.
		return date;
	}

	public static String getFormatTimestamp(String datetime) {
		if (StringUtil.isStringNullOrEmpty(datetime)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Pads a date-only or partial time until it has three colon-separated parts. For example,
		// "yyyy-MM-dd" becomes "yyyy-MM-dd 00", then ":00" is added twice to reach "yyyy-MM-dd
		// 00:00:00". An "HH:mm" input gets one ":00".
		datetime = datetime.contains(":") ? datetime : datetime + " 00";
		int count = datetime.split(":").length;// 长度为0 1 2
		while (count < 3) {
			datetime = datetime + ":00";
			count = datetime.split(":").length;// 长度为0 1 2
		}
		sb.append(datetime);
		// The fractional part is appended unconditionally, so the result always carries ".00"
		// after the seconds.
		sb.append(".00");
		return sb.toString();
	}

	/**
	 * 获取字符串时间的以毫秒为单位的时间
	 * 
	 * @param datetime
	 *            格式为：yyyy-MM-dd HH:mm:ss
	 * @return 以毫秒为单位的时间
	 */
	public static long getTimeMillis(String datetime) {
		// Empty input becomes "" above, and Timestamp.valueOf rejects text outside its layout with
		// IllegalArgumentException, so callers get an exception rather than 0.
		return Timestamp.valueOf(getFormatTimestamp(datetime)).getTime();
	}

	// 获取期限的结束时间,如果未设置结束时间则使用当前时间
	public static String getQuestionEndTime(String question_end_time) {
		// The input is expected to be a bare date; " 23:59:59" is appended so the deadline covers
		// the whole day, using today's date when none is given.
		if (StringUtil.isStringNullOrEmpty(question_end_time)) {
			question_end_time = getCurrentTime("yyyy-MM-dd");
			question_end_time += " 23:59:59";
		} else {
			question_end_time += " 23:59:59";
		}
		return question_end_time;
	}

	/**
	 * 字符串时间转换成long型时间
	 * 
	 * @param time
	 * @return
	 */
	public static long stringTimeToLongTime(String time) {
		// Returns 0 both for empty input and for text sdfTime cannot parse, so 0 cannot be told
		// apart from the epoch.
		long timeL = 0;
		if (!StringUtil.isStringNullOrEmpty(time)) {
			SimpleDateFormat formatter = sdfTime;
			Date strtodate = null;
			try {
				strtodate = formatter.parse(time);
				timeL = strtodate.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return timeL;
	}
	
	/**
	 * 字符串时间转换成long型时间
	 * 
	 * @param time
	 * @param format 时间格式
	 * @return
	 */
	public static long stringTimeToLongTime(String time, String format) {
		long timeL = 0;
		// Uses the default locale, unlike the Locale.CHINA formatters elsewhere here; parse
		// failures yield 0.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		try {
			timeL = formatter.parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeL;
	}

	/**
	 * 获取该时间一段时间之后的时间
	 * 
	 * @param time
	 *            时间字符串
	 * @param diffTime
	 *            相差时间
	 * @param unit
	 *            相差时间单位，分别是：小时、天、分钟、秒
	 *            {@link UNIT_HOUR, UNIT_DAY, UNIT_MINUTE, UNIT_SECOND }
	 * @return
	 */
	public static String getTimeWithDiff(String time, int diffTime, String unit) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTimeMillis(time));
		// Negative diffTime moves backwards. An unknown or null unit adds nothing, so the result
		// is just the input re-rendered through sdfTime.
		if (UNIT_HOUR.equals(unit)) {
			calendar.add(Calendar.HOUR, diffTime);
		} else if (UNIT_DAY.equals(unit)) {
			calendar.add(Calendar.DAY_OF_YEAR, diffTime);
		} else if (UNIT_MINUTE.equals(unit)) {
			calendar.add(Calendar.MINUTE, diffTime);
		} else if (UNIT_SECOND.equals(unit)) {
			calendar.add(Calendar.SECOND, diffTime);
		}
		return sdfTime.format(calendar.getTime());
	}

	/**
	 * 计算两个时间的时间差
	 * 
	 * @param startTime
	 *            起始时间
	 * @param endTime
	 *            终止时间
	 * @param unit
	 *            返回时间格式，默认单位为：小时
	 * {@link UNIT_HOUR, UNIT_DAY, UNIT_MINUTE, UNIT_SECOND }
	 * @return 时间差
	 */
	public static int calculateDiffTime(String startTime, String endTime, String unit) {
		long startTimeLong = getTimeMillis(startTime);
		long endTimeLong = getTimeMillis(endTime);
		long millisecond = 1;
		// Hours are computed first, so a null, empty or unrecognised unit returns hours. Integer
		// division truncates toward zero: with 90 minutes between the times, the HOUR unit gives
		// 1, the MINUTE unit gives 90, and reversed times give -1 hour.
		int difTime = (int) ((endTimeLong - startTimeLong) / (millisecond * 60 * 60 * 1000));
		if (!StringUtil.isStringNullOrEmpty(unit)) {
			if (UNIT_HOUR.equals(unit)) {
				millisecond = 60 * 60 * 1000;
				difTime = (int) ((endTimeLong - startTimeLong) / millisecond);
			} else if (UNIT_MINUTE.equals(unit)) {
				millisecond = 60 * 1000;
				difTime = (int) ((endTimeLong - startTimeLong) / millisecond);
			} else if (UNIT_SECOND.equals(unit)) {
				millisecond = 1000;
				difTime = (int) ((endTimeLong - startTimeLong) / millisecond);
			} else if (UNIT_DAY.equals(unit)) {
				millisecond = 24 * 60 * 60 * 1000;
				difTime = (int) ((endTimeLong - startTimeLong) / millisecond);
			}
		}
		return difTime;
	}

	public static String getDisplayTime(String datetime) {
		if (StringUtil.isStringNullOrEmpty(datetime)) {
			datetime = "";
		} else {
			// Strings shorter than 16 characters, or null or empty ones (which become ""), are
			// returned without trimming.
			if (datetime.length() >= 16) {
				String currentDt = TimeUtil.getCurrentTime();
				String currentYear = currentDt.substring(0, 4);
				String currentDate = currentDt.substring(5, 10);
				// The year is compared at characters 0–4 and "MM-dd" at characters 5–10. A
				// default-format time in another year keeps "yyyy-MM-dd HH:mm". One earlier this
				// year keeps "MM-dd HH:mm". One from today keeps only "HH:mm".
				if (!currentYear.equals(datetime.substring(0, 4))) {
					// 不是今年
					datetime = datetime.substring(0, 16);
				} else if (!currentDate.equals(datetime.substring(5, 10))) {
					// 是今年,不是今天
					datetime = datetime.substring(5, 16);
				} else {
					// 是今天
					datetime = datetime.substring(11, 16);
				}
			}
		}
		return datetime;
	}
}
