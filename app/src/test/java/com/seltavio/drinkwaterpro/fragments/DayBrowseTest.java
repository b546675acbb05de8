/*
 * Robolectric tests of how the user moves between days: the options menu, ViewPager swipes and the
 * custom-date dialog. Each of these changes the date stored in Preferences and the action-bar
 * title. The pager shows the chosen day on page 1. A past day has a page on each side, while today
 * has no page after it. The second test checks that drinks logged or deleted on a past day are
 * stored under that day's date.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.DateSelectDialog;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Calendar;

import static com.seltavio.drinkwaterpro.fragments.MainScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DayBrowseTest {

    @After
    public void settle() {
        Fresh.joinWorkers();
    }

    static String title(SplashActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    /**
     * Idling afterwards runs the work the menu handler posted.
     */
    static void menu(SplashActivity main, int item) {
        shadowOf(main).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** A swipe settles on page; the day changes once the page has rested for half a second. */
    static void swipe(SplashActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
        // 600 ms is past the half-second rest, so the day change has happened when this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // Formatted with DateFormatUtil, the same way the stored switched date is; daysAgo(0) is
        // today.
        return DateFormatUtil.formatDate(c.getTime());
    }

    @Test
    public void menuSwipeAndCustomDateBrowseDaysButNeverPastToday() {
        SplashActivity main = start();
        Preferences prefs = Preferences.getInstance(main);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        menu(main, R.id.menu_yesterday);
        assertEquals(main.getString(R.string.yesterday), title(main));
        assertEquals(daysAgo(1), prefs.getSwitchedDate());
        // Yesterday has three pages: the day before, the day itself, and the day after.
        assertEquals(3, pager.getAdapter().getCount());
        swipe(main, 0);
        // Page 0 is one day back, so yesterday becomes two days ago.
        assertEquals(daysAgo(2), prefs.getSwitchedDate());
        assertEquals(DateFormatUtil.formatDateByLocale(main, daysAgo(2)), title(main));
        swipe(main, 2);
        assertEquals(main.getString(R.string.yesterday), title(main));
        menu(main, R.id.menu_today);
        assertEquals(main.getString(R.string.menu), title(main));
        // Today has no page after it.
        assertEquals(2, pager.getAdapter().getCount());
        // With only two pages, ViewPager clamps page 2 to page 1, so the day stays today.
        swipe(main, 2);
        assertEquals(daysAgo(0), prefs.getSwitchedDate());

        menu(main, R.id.menu_custom_date);
        DateSelectDialog dialog = (DateSelectDialog) latestDialog();
        DatePicker picker = (DatePicker) dialog.findViewById(R.id.datePicker);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Tomorrow is refused and the picker stays on today.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        // Tomorrow minus 31 days is 30 days ago.
        day.add(Calendar.DATE, -31);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(daysAgo(30), prefs.getSwitchedDate());
        assertEquals(DateFormatUtil.formatDateByLocale(main, daysAgo(30)), title(main));
    }

    @Test
    public void drinksLoggedOrDeletedOnAPastDayStayOnThatDay() {
        SplashActivity main = startWithOneCup();
        menu(main, R.id.menu_yesterday);
        // Yesterday starts empty, although today already holds 9 oz.
        assertEquals("0/72.5oz", target(main));
        click(main.findViewById(R.id.add_cup));
        click(main.findViewById(R.id.add_cup));
        // Two 9 oz cups make 18.
        assertEquals("18/72.5oz", target(main));
        assertEquals(18.0, WaterDBManager.getInstance().getDailyTotal(main, daysAgo(1)), 0);

        // The progress area opens the target dialog, whose delete-all asks for confirmation before
        // anything is removed.
        click(main.findViewById(R.id.progress_layout));
        click(latestDialog().findViewById(R.id.delete_all));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0/72.5oz", target(main));
        menu(main, R.id.menu_today);
        // Only yesterday was emptied; today's 9 oz is still there.
        assertEquals("9/72.5oz", target(main));
    }
}
