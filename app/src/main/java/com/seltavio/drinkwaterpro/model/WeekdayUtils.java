package com.seltavio.drinkwaterpro.model;

import com.seltavio.drinkwaterpro.util.DateFormatUtil;

import java.util.Calendar;

/**
 * Weekday bits as schedules use them: bit 0 Sunday to bit 6 Saturday.
 */
public class WeekdayUtils {

    /**
     * The bit of the weekday of a "yyyy-MM-dd" date.
     */
    public static int getWeekdayOfDate(String date) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateFormatUtil.parseDate(date));
        return 1 << (c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
    }
}
