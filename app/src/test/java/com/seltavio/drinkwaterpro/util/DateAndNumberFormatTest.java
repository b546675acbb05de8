/*
 * Feeds dates and numbers through DateFormatUtil, NumberFormatter and DecimalCompare under an
 * English locale and checks the exact text that comes back. The chosen date format lives in the
 * default shared preferences, so the first test changes it between calls and each later call must
 * pick up the new choice.
 */
package com.seltavio.drinkwaterpro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Date texts the log, charts and schedulers build, and the number rounding they show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class DateAndNumberFormatTest {

    /**
     * Stores the chosen format's index under the preference key the formatter reads; commit writes
     * synchronously, so the next call sees it.
     */
    private static void dateFormat(Context context, String index) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ListPreferenceDateFormat", index).commit();
    }

    @Test
    public void datesFollowTheChosenFormat() {
        Context context = RuntimeEnvironment.getApplication();
        // Default is year-month-day.
        assertEquals("2020-05-07", DateFormatUtil.formatDateByLocale(context, "2020-05-07"));
        Date may7 = DateFormatUtil.parseDate("2020-05-07");
        assertEquals("05-07", DateFormatUtil.buildDateFormat(context, false, true, true, Locale.ENGLISH).format(may7));
        dateFormat(context, "4");
        assertEquals("07/05/2020", DateFormatUtil.formatDateByLocale(context, "2020-05-07"));
        assertEquals("07/05", DateFormatUtil.buildDateFormat(context, false, true, true, Locale.ENGLISH).format(may7));
        assertEquals("05/2020", DateFormatUtil.buildDateFormat(context, true, true, false, Locale.ENGLISH).format(may7));
        dateFormat(context, "11");
        assertEquals("07 May, 2020", DateFormatUtil.formatDateByLocale(context, "2020-05-07"));
        // An index outside the known choices gives empty text, both for the full date and for a
        // built pattern.
        dateFormat(context, "99");
        assertEquals("", DateFormatUtil.formatDateByLocale(context, "2020-05-07"));
        assertEquals("", DateFormatUtil.buildDateFormat(context, false, false, true, Locale.ENGLISH).format(may7));
    }

    @Test
    public void dayStepsAndParsing() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("2019-12-31", DateFormatUtil.getPreviousDate(context, "2020-01-01"));
        assertEquals("2020-02-29", DateFormatUtil.getNextDate(context, "2020-02-28"));
        // 2020 is a leap year, so 28 February steps to the 29th and the 29th to 1 March.
        assertEquals("2020-03-01", DateFormatUtil.getNextDate(context, "2020-02-29"));

        Calendar c = Calendar.getInstance();
        c.setTime(DateFormatUtil.parseDate("2020-05-07"));
        // Calendar months start at 0, so May is 4; a date alone parses to midnight.
        assertEquals(4, c.get(Calendar.MONTH));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        c.setTime(DateFormatUtil.parseDateTime("2020-05-07 08:30"));
        assertEquals(7, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, c.get(Calendar.MINUTE));
        assertNull(DateFormatUtil.parseDateTime("bad"));
        // Text before the space that is not a date still parses, and the hour 14 is read from the
        // time part.
        c.setTime(DateFormatUtil.parseDateTime("x 14:05"));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
        assertEquals("08:30", DateFormatUtil.formatTime(DateFormatUtil.parseDateTime("2020-05-07 08:30"), Locale.ENGLISH));
        assertEquals("08:30 PM", DateFormatUtil.format12HourTime(DateFormatUtil.parseDateTime("2020-05-07 20:30"), Locale.ENGLISH));
    }

    @Test
    public void numbersRoundHalfUpAndCompareAtScale() {
        // Spaces around the number do not stop parsing, and halves round up: 2.5 gives 3 and 9.6
        // gives 10. Text that is not a number gives an empty string.
        assertEquals("3", NumberFormatter.formatInteger(" 2.5 "));
        assertEquals("10", NumberFormatter.formatInteger("9.6"));
        assertEquals("", NumberFormatter.formatInteger("abc"));
        assertEquals("2.5", NumberFormatter.formatOneDecimal("2.45"));
        // One decimal drops a trailing zero, so 3.04 gives 3, while formatDecimal with false keeps
        // 3.0.
        assertEquals("3", NumberFormatter.formatOneDecimal("3.04"));
        assertEquals("3.0", NumberFormatter.formatDecimal("3.04", false));
        assertEquals("", NumberFormatter.formatOneDecimal(""));

        // At scale 2 both sides are rounded first: 0.004 becomes 0.00 and equals 0, while 0.005
        // rounds up to 0.01 and compares greater.
        assertEquals(0, DecimalCompare.compareDoublesScaled(0.004, 0, 2));
        assertEquals(1, DecimalCompare.compareDoublesScaled(0.005, 0, 2));
        assertEquals(-1, DecimalCompare.compareFloatsScaled(0.1f, 0.11f, 2));
        assertEquals(0, DecimalCompare.compareFloatsScaled(0.1f, 0.1f, 2));
    }
}
