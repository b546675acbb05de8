/*
 * Converts between the app's fixed "yyyy-MM-dd", "HH:mm" and "yyyy-MM-dd HH:mm" strings and Date
 * values, and renders dates in the layout chosen in the date-format preference. Stored strings
 * always go through the shared English-locale formatters declared at the top. Day stepping parses
 * such a string, shifts it with Calendar and formats it back. The two preference-driven methods
 * read the same numeric format index from Preferences: one builds a SimpleDateFormat pattern, and
 * the other rearranges the year, month and day substrings.
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
	
	/**
	 * Holds the last value built by getTodayString or getCurrentTimeString just before it is
	 * formatted; both methods overwrite it on every call.
	 */
	static Date currentTime;
	/**
	 * Static formatters shared by every method here, fixed to an English locale so stored strings
	 * keep the same digits and layout whatever the device language.
	 */
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.ENGLISH);
	static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

	
	/**
	 * Get today date string
	 * @return date string
	 */
	public static String getTodayString()
	{
		currentTime = new Date();

		return dateFormat.format(currentTime);
		
	}
	
	/**
	 * Get yesterday date string
	 * @return date string
	 */
	public static String getYesterdayString()
	{
		Calendar calendar = Calendar.getInstance();

		// Calendar carries the change across month and year boundaries, so the first day of a
		// month steps back to the last day of the previous month.
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		return dateFormat.format(calendar.getTime());
		
	}
	
	/**
	 * Format a date as a yyyy-MM-dd string
	 * @return date string
	 */
	public static String formatDate(Date date)
	{
		return dateFormat.format(date);
		
	}
	
	/**
	 * Builds a pattern from the preference's field order and separator, keeping only the requested
	 * parts; a separator goes in only between two parts that are both present. The locale argument
	 * affects only how the pattern is rendered, not which pattern is chosen.
	 */
	public static SimpleDateFormat buildDateFormat(
			Context context,
			boolean hasYear,
			boolean hasMonth,
			boolean hasDay,
			Locale locale) {
		// The stored preference value is turned into an integer with Integer.valueOf; indexes 1 to
		// 9 select a layout and any other value falls to the default branch.
		int formatIndex = Integer.valueOf(new Preferences(
				context).getListPreferenceDateFormat());
		StringBuilder formatPattern = new StringBuilder();
		// Example for case 4 with hasDay false and hasMonth and hasYear true: "MM" is appended
		// without a leading slash, then "/yyyy", giving "MM/yyyy".
		switch (formatIndex) {
		case 1:     //MM/dd/yyyy
			if(hasMonth) {
				formatPattern.append("MM");
			}
			if(hasDay) {
				if(hasMonth) {
					formatPattern.append("/");
				}
				formatPattern.append("dd");
			}
			if (hasYear) {
				if(hasMonth || hasDay) {
					formatPattern.append("/");
				}
				formatPattern.append("yyyy");
			}
			break;
		case 2:     //MM.dd.yyyy
			if(hasMonth) {
				formatPattern.append("MM");
			}
			if(hasDay) {
				if(hasMonth) {
					formatPattern.append(".");
				}
				formatPattern.append("dd");
			}
			if (hasYear) {
				if(hasMonth || hasDay) {
					formatPattern.append(".");
				}
				formatPattern.append("yyyy");
			}
			break;
		case 3:     //MM-dd-yyyy
			if(hasMonth) {
				formatPattern.append("MM");
			}
			if(hasDay) {
				if(hasMonth) {
					formatPattern.append("-");
				}
				formatPattern.append("dd");
			}
			if (hasYear) {
				if(hasMonth || hasDay) {
					formatPattern.append("-");
				}
				formatPattern.append("yyyy");
			}
			break;
		case 4:     //dd/MM/yyyy
			if(hasDay) {
				formatPattern.append("dd");
			}
			if(hasMonth) {
				if(hasDay) {
					formatPattern.append("/");
				}
				formatPattern.append("MM");
			}
			if (hasYear) {
				if(hasDay || hasMonth) {
					formatPattern.append("/");
				}
				formatPattern.append("yyyy");
			}
			break;
		case 5:     //dd.MM.yyyy
			if(hasDay) {
				formatPattern.append("dd");
			}
			if(hasMonth) {
				if(hasDay) {
					formatPattern.append(".");
				}
				formatPattern.append("MM");
			}
			if (hasYear) {
				if(hasDay || hasMonth) {
					formatPattern.append(".");
				}
				formatPattern.append("yyyy");
			}
			break;
		case 6:     //dd-MM-yyyy
			if(hasDay) {
				formatPattern.append("dd");
			}
			if(hasMonth) {
				if(hasDay) {
					formatPattern.append("-");
				}
				formatPattern.append("MM");
			}
			if (hasYear) {
				if(hasDay || hasMonth) {
					formatPattern.append("-");
				}
				formatPattern.append("yyyy");
			}
			break;
		case 7:     //yyyy/MM/dd
			if (hasYear) {
				formatPattern.append("yyyy");
			}
			if(hasMonth) {
				if(hasYear) {
					formatPattern.append("/");
				}
				formatPattern.append("MM");
			}
			if(hasDay) {
				if(hasYear || hasMonth) {
					formatPattern.append("/");
				}
				formatPattern.append("dd");
			}
			break;
		case 8:     //yyyy.MM.dd
			if (hasYear) {
				formatPattern.append("yyyy");
			}
			if(hasMonth) {
				if(hasYear) {
					formatPattern.append(".");
				}
				formatPattern.append("MM");
			}
			if(hasDay) {
				if(hasYear || hasMonth) {
					formatPattern.append(".");
				}
				formatPattern.append("dd");
			}
			break;
		case 9:     //yyyy-MM-dd
			if (hasYear) {
				formatPattern.append("yyyy");
			}
			if(hasMonth) {
				if(hasYear) {
					formatPattern.append("-");
				}
				formatPattern.append("MM");
			}
			if(hasDay) {
				if(hasYear || hasMonth) {
					formatPattern.append("-");
				}
				formatPattern.append("dd");
			}
			break;
		// The fallback uses the yyyy-MM-dd order, but it adds the day only when a year or month is
		// already present, so a request for the day alone produces an empty pattern here.
		default:
			if (hasYear) {
				formatPattern.append("yyyy");
			}
			if(hasMonth) {
				if(hasYear) {
					formatPattern.append("-");
				}
				formatPattern.append("MM");
			}
			if(hasDay && (hasYear || hasMonth)) {
				formatPattern.append("-dd");
			}
			break;
		}
		return new SimpleDateFormat(formatPattern.toString(), locale);
	}
	
	/**
	 * Get previous date
	 * @return date string
	 */
	public static String getPreviousDate(Context context, String date)
	{
		Calendar calendar = Calendar.getInstance();
		try {
			// If parsing fails, the calendar keeps the current moment, so the result is one day
			// before today rather than before the given string.
			calendar.setTime(dateFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		
		return dateFormat.format(calendar.getTime());	
	}
	
	/**
	 * Get next date
	 * @return date string
	 */
	public static String getNextDate(Context context, String date)
	{
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(dateFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Adding one day rolls over month and year ends just as subtracting does in
		// getPreviousDate.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Get current time in string
	 * @return date string
	 */
	public static String getCurrentTimeString()
	{
		currentTime = new Date();

		return timeFormat.format(currentTime);

	}

	/**
	 * Expects a dash-separated year-month-day string. Layouts 1 to 9 reorder the original
	 * substrings as they are, so leading zeros are kept. Layouts 10 to 12 instead format the
	 * parsed Date with the device configuration's locale, so month names follow the system
	 * language.
	 */
	public static String formatDateByLocale(Context context, String date_str) {
		Date date = new Date();
		String formatDate = "";
		String year, month, day;
		int formatDateIndex = Integer.valueOf(new Preferences(
				context).getListPreferenceDateFormat());
		// The year is the text before the first dash, the day is the text after the last dash and
		// the month is whatever lies between them; a string with no dash makes indexOf return -1,
		// and substring then throws.
		year = date_str.substring(0, date_str.indexOf("-"));
		month = date_str.substring(date_str.indexOf("-") + 1, date_str.lastIndexOf("-"));
		day = date_str.substring(date_str.lastIndexOf("-") + 1, date_str.length());
		
		try {
			// On a parse failure, date keeps the current time from its initialisation, so layouts
			// 10 to 12 would show today.
			date = dateFormat.parse(date_str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		switch (formatDateIndex) {
		case 1://MM/dd/yyyy
			formatDate = month+"/"+day+"/"+year;
			break;
		case 2://MM.dd.yyyy
			formatDate = month+"."+day+"."+year;
			break;
		case 3://MM-dd-yyyy
			formatDate = month+"-"+day+"-"+year;
			break;
		case 4://dd/MM/yyyy
			formatDate = day+"/"+month+"/"+year;
			break;
		case 5://dd.MM.yyyy
			formatDate = day+"."+month+"."+year;
			break;
		case 6://dd-MM-yyyy
			formatDate = day+"-"+month+"-"+year;
			break;
		case 7://yyyy/MM/dd
			formatDate = year+"/"+month+"/"+day;
			break;
		case 8://yyyy.MM.dd
			formatDate = year+"."+month+"."+day;
			break;
		case 9://yyyy-MM-dd
			formatDate = year+"-"+month+"-"+day;
			break;
		case 10://MMM dd, yyyy
			formatDate = new SimpleDateFormat("MMM dd, yyyy",  context.getResources().getConfiguration().locale).format(date);
			break;
		case 11://dd MMM, yyyy
			formatDate = new SimpleDateFormat("dd MMM, yyyy",  context.getResources().getConfiguration().locale).format(date);
			break;
		case 12://yyyy MMM dd
			formatDate = new SimpleDateFormat("yyyy MMM dd", context.getResources().getConfiguration().locale).format(date);
			break;
			
		// Any unmatched preference index returns the empty string set at the top.
		default:
			break;
		}
		return formatDate;
	}
	
	public static String formatTime(Date date, Locale locale) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
		return timeFormat.format(date);
	}
	
	/**
	 * Uses the 12-hour clock with an AM/PM marker; with an English locale, 13:05 becomes "01:05
	 * PM".
	 */
	public static String format12HourTime(Date date, Locale locale) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", locale);
		return timeFormat.format(date);
	}

	/**
	 * Builds a fresh formatter per call rather than using the shared dateFormat, and falls back to
	 * manual splitting if the strict parse fails.
	 */
	public static Date parseDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		try {
			return format.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			// Fallback: fewer than three dash-separated parts throws an index exception, and
			// non-numeric parts throw NumberFormatException, which this catch does not handle.
			String[] splitDate = date.split("-");
			int year = Integer.valueOf(splitDate[0]);
			int month = Integer.valueOf(splitDate[1]);
			int dayOfMonth = Integer.valueOf(splitDate[2]);
			Calendar c = Calendar.getInstance();
			// clear() resets every field, so the returned Date is midnight, with zero seconds and
			// milliseconds, on the given day.
			c.clear();
			c.set(Calendar.YEAR, year);
			// Calendar months start at zero, so a month text of "3" is stored as 2.
			c.set(Calendar.MONTH, month - 1);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			return c.getTime();
		}

	}

	/**
	 * Returns null only when the fallback finds something other than exactly one space separating
	 * the date and time parts.
	 */
	public static Date parseDateTime(String dateTime) {
		Date d = null;
		try {
			d = dateTimeFormat.parse(dateTime);
		} catch (Exception pe) {
			pe.printStackTrace();
			String[] splitDateTime = dateTime.split(" ");

			// This calendar is not cleared, so any part that is missing or short keeps the current
			// value, and seconds and milliseconds always come from the moment of the call.
			Calendar c = Calendar.getInstance();
			if (splitDateTime.length == 2) {
				String date = splitDateTime[0];
				String[] splitDate = date.split("-");
				if (splitDate.length >= 3) {
					int year = Integer.valueOf(splitDate[0]);
					int month = Integer.valueOf(splitDate[1]);
					int dayOfMonth = Integer.valueOf(splitDate[2]);
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month - 1);
					c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				}

				String time = splitDateTime[1];
				String[] timeArray = time.split(":");
				if (timeArray.length >= 2) {
					int hourOfDay = Integer.valueOf(timeArray[0]);
					int minute = Integer.valueOf(timeArray[1]);

					c.set(Calendar.HOUR_OF_DAY, hourOfDay);
					c.set(Calendar.MINUTE, minute);
				}

				return c.getTime();
			} else {
				return null;
			}
		}
		return d;
	}
}
