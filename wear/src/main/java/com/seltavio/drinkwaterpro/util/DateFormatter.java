/*
 * Formats a time of day in the given locale, for example 21:05 as "21:05" in 24-hour form or as
 * "9:05 PM" in English 12-hour form.
 */
package com.seltavio.drinkwaterpro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static String format24Hour(Date date, Locale locale) {
        return new SimpleDateFormat("HH:mm", locale).format(date);
    }

    public static String format12Hour(Date date, Locale locale) {
        return new SimpleDateFormat("h:mm a", locale).format(date);
    }
}
