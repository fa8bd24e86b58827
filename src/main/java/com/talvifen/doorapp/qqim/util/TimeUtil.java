/*
 * Turns a timestamp into a display string relative to the current day, using the default time zone
 * and locale. getTimeStr and getChatTimeStr take seconds since the epoch and multiply them by
 * 1000. They then step one Calendar backwards through cutoffs (today, yesterday, start of the
 * year) and return the format of the first cutoff that lies before the input. The millisecond
 * entry points divide by 1000 and delegate to getChatTimeStr, and the short variant trims the
 * clock time off its result. Year, month, day and yesterday words come from the application
 * context's string resources, so that context must exist before any non-zero call.
 */
package com.talvifen.doorapp.qqim.util;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

	private TimeUtil() {

	}

	/**
	 * Gives the clock time for today, the yesterday word for yesterday, month and day for earlier
	 * this year, and the full date otherwise. A zero timestamp gives an empty string.
	 */
	public static String getTimeStr(long timeStamp) {
		String result = "";

		if (0 == timeStamp) {
			return "";
		}

		Calendar inputTime = Calendar.getInstance();
		inputTime.setTimeInMillis(timeStamp * 1000);
		Date inputDate = inputTime.getTime();

		Calendar calendar = Calendar.getInstance();
		// The first cutoff is today at 23:59, with seconds and milliseconds left at their current
		// values. Anything after it is shown with its full date.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		if (calendar.before(inputTime)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_year) + "MM"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_month) + "dd"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_day));
			result = sdf.format(inputDate);
			return result;
		}

		// Moving the same calendar back to today's midnight makes the next check match inputs from
		// 00:00 up to the 23:59 cutoff, which are shown as hour and minute only.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.before(inputTime)) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			result = sdf.format(inputDate);
			return result;
		}

		// Yesterday at 00:00. Because the earlier checks have already returned, only inputs from
		// yesterday get the yesterday word.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		if (calendar.before(inputTime)) {
			result = EbeiApplication.getContext().getResources().getString(R.string.ebei_time_yesterday);
			return result;
		}

		// Setting day and month on yesterday's date gives the first day of yesterday's year. When
		// today is the first day of the year, this is the previous year's start, so all of that
		// year is shown without the year.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.MONTH, 0);
		if (calendar.before(inputTime)) {
			SimpleDateFormat sdf = new SimpleDateFormat("M" + EbeiApplication.getContext().getResources().getString(R.string.ebei_time_month) + "d"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_day));
			result = sdf.format(inputDate);
			return result;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_year) + "MM"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_month) + "dd"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_day));
			result = sdf.format(inputDate);
			return result;
		}
	}

	/**
	 * Drops the last five characters, the "HH:mm" part of the longer formats, and keeps the space
	 * before it. A result ending in " 09:30" loses "09:30". A bare "HH:mm" of exactly five
	 * characters, or a date without a time, is returned unchanged.
	 */
	public static String getChatTimeShortStrWithTimeMillis(long timeMillis) {
		String time = getChatTimeStrWithTimeMillis(timeMillis);
		if (time.length() > 5 && time.contains(" ")) {
			time = time.substring(0, time.length() - 5);
		}
		return time;
	}

	public static String getChatTimeStrWithTimeMillis(long timeMillis) {
		// Integer division drops the sub-second part, so any value from 1 to 999 becomes 0, which
		// getChatTimeStr turns into an empty string.
		return getChatTimeStr(timeMillis / 1000);
	}

	/**
	 * 显示聊天记录时，显示的时间
	 */
	public static String getChatTimeStr(long timestamp) {
		String result = "";

		if (0 == timestamp) {
			return "";
		}

		Calendar inputTime = Calendar.getInstance();
		inputTime.setTimeInMillis(timestamp * 1000);
		Date inputDate = inputTime.getTime();

		Calendar calendar = Calendar.getInstance();
		// An input equal to or later than now skips the relative labels and falls to the else
		// branch.
		if (calendar.after(inputTime)) {
			// 输入时间早于当前时间
			calendar.set(Calendar.HOUR_OF_DAY, 00);
			calendar.set(Calendar.MINUTE, 00);
			calendar.set(Calendar.SECOND, 00);
			calendar.set(Calendar.MILLISECOND, 00);
			if (calendar.before(inputTime)) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				result = sdf.format(inputDate);
				return result;
			}
			// Unlike getTimeStr, yesterday keeps its clock time, as in the yesterday word followed
			// by " 14:05". The short variant later trims the "14:05".
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			if (calendar.before(inputTime)) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				result = EbeiApplication.getContext().getResources().getString(R.string.ebei_time_yesterday) + " " + sdf.format(inputDate);
				return result;
			}
			// This is the same start-of-year cutoff as in getTimeStr, derived from yesterday's
			// date.
			calendar.set(Calendar.DATE, 1);
			calendar.set(Calendar.MONTH, 0);
			if (calendar.before(inputTime)) {
				SimpleDateFormat sdf = new SimpleDateFormat("M"
						+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_month) + "d"
						+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_day) + " HH:mm");
				result = sdf.format(inputDate);
				return result;
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy"
						+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_year) + "MM"
						+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_month) + "dd"
						+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_day) + " HH:mm");
				result = sdf.format(inputDate);
				return result;
			}
		} else {
			// 输入时间晚于当前时间,显示输入时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_year) + "MM"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_month) + "dd"
					+ EbeiApplication.getContext().getResources().getString(R.string.ebei_time_day));
			result = sdf.format(inputDate);
			return result;
		}
	}

}
