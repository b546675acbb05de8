/*
 * Robolectric tests of the water report, a pager with week, month and year pages. openReport
 * records two cups and opens the report. page finds each page's fragment by the tag
 * FragmentPagerAdapter gives it, and plotted counts a page chart's series by reading its private
 * dataset field. The tests check each page's figures and arrows, then drive the options menu and
 * count series after each change.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The water report's week, month and year pages, their arrows and the chart options. */
@RunWith(RobolectricTestRunner.class)
public class WaterChartsTest {

    private SplashActivity activity;

    private SplashActivity openReport() {
        activity = MainScreen.start();
        // 18 of 72.5 oz is 24.8%, shown as "25%" on every page.
        MainScreen.addCups(activity, 2);   // 18 of 72.5 oz today
        MainScreen.open(activity, R.id.nav_water_report);
        return activity;
    }

    private View page(int position) {
        WaterChartsFragment charts = (WaterChartsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // All three pages can be read because the pager starts on the middle one and by default
        // keeps one neighbour alive on each side.
        return charts.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    private String text(int position, int id) {
        return ((TextView) page(position).findViewById(id)).getText().toString();
    }

    private int plotted(int position) {
        View chart = ((ViewGroup) page(position).findViewById(R.id.chart_wrapper)).getChildAt(0);
        // There is one series per plotted line, so the count changes as lines are turned on or
        // off.
        return ReflectionHelpers.<XYMultipleSeriesDataset>getField(chart, "dataset").getSeriesCount();
    }

    @Test
    public void pagesEndTodayAndTheArrowsNeverReachTheFuture() {
        openReport();
        TabLayout tabs = activity.findViewById(R.id.pager_indicator);
        assertEquals(activity.getString(R.string.year), tabs.getTabAt(2).getText());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        for (int position = 0; position < 3; position++) {
            assertEquals("25%", text(position, R.id.today_percent_text));
            assertEquals("18" + activity.getString(R.string.oz), text(position, R.id.today_amount_text));
            // The next arrow is hidden because each page's range already ends today.
            assertEquals(View.INVISIBLE, page(position).findViewById(R.id.next_btn).getVisibility());
        }
        for (int position = 0; position < 3; position++) {
            String range = text(position, R.id.date_textview);
            page(position).findViewById(R.id.pre_btn).performClick();
            // Going back one range changes the label; going forward again restores it and hides
            // the arrow once more.
            assertNotEquals(range, text(position, R.id.date_textview));
            View next = page(position).findViewById(R.id.next_btn);
            assertEquals(View.VISIBLE, next.getVisibility());
            next.performClick();
            assertEquals(range, text(position, R.id.date_textview));
            assertEquals(View.INVISIBLE, next.getVisibility());
        }
    }

    @Test
    public void optionsSwitchAmountsAverageAndSevenDayLines() {
        openReport();
        assertEquals("(%)", text(1, R.id.chart_yaxies_title));
        // capacity_mode switches the y-axis from percent to ounces; settle lets the redraw run
        // before the title is read.
        shadowOf(activity).clickMenuItem(R.id.capacity_mode);
        Fresh.settle();
        assertEquals("(" + activity.getString(R.string.oz) + ")", text(1, R.id.chart_yaxies_title));

        // The 7-day line is offered on the week page only; the guide leaves it off.
        MenuItem sevenDay = shadowOf(activity).getOptionsMenu().findItem(R.id.show_seven_day_line);
        assertFalse(sevenDay.isVisible());
        ((TabLayout) activity.findViewById(R.id.pager_indicator)).getTabAt(0).select();
        Fresh.settle();
        assertTrue(sevenDay.isVisible());
        // Turning on the seven-day line adds one series; turning off the average line, which is on
        // at first, takes one away again.
        int lines = plotted(0);
        shadowOf(activity).clickMenuItem(R.id.show_seven_day_line);
        Fresh.settle();
        assertEquals(lines + 1, plotted(0));
        shadowOf(activity).clickMenuItem(R.id.show_average_line);
        Fresh.settle();
        assertEquals(lines, plotted(0));
    }
}
