/*
 * Robolectric tests of the weight report. openReport stores two weights in the previous year and
 * opens the report. text reads a view's text, chart takes the chart view from its wrapper, and
 * plotted counts its series by reflection. The first test walks the year arrows and enters a new
 * weight; the second toggles the average line through the legend popup and drags the chart to
 * dismiss the pan hint.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.dialog.WeightDialog;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The weight report: heaviest, lightest and current of a year, year arrows, average line, pan hint. */
@RunWith(RobolectricTestRunner.class)
public class WeightChartTest {

    private SplashActivity activity;

    private void openReport() {
        activity = MainScreen.start();
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
        for (String date : new String[]{lastYear + "-03-01", lastYear + "-09-01"}) {
            WeightRecord record = new WeightRecord();
            record.setDate(date);
            // 80 kg in March and 70 kg in September, shown later in pounds as 176.4 and 154.3.
            record.setWeight(date.endsWith("03-01") ? 80 : 70);
            record.setUnit("KG");
            WaterDBManager.getInstance().insertWeight(activity, record);
        }
        MainScreen.open(activity, R.id.nav_weight_report);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View chart() {
        return ((ViewGroup) activity.findViewById(R.id.chart_wrapper)).getChildAt(0);
    }

    private int plotted() {
        return ReflectionHelpers.<XYMultipleSeriesDataset>getField(chart(), "dataset").getSeriesCount();
    }

    @Test
    public void yearFiguresFollowTheArrowsAndANewWeight() {
        openReport();
        String lbs = activity.getString(R.string.lbs);
        String year = text(R.id.year_text);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), year);
        // No weight is stored this year, yet the heaviest reads 143.3 lbs, the figure last year's
        // view also shows as current.
        assertEquals("143.3" + lbs, text(R.id.heaviest_text));
        View next = activity.findViewById(R.id.next_btn);
        assertEquals(View.INVISIBLE, next.getVisibility());

        // Stepping back shows last year's stored extremes while the current weight stays at 143.3
        // lbs, so that field does not follow the arrows.
        activity.findViewById(R.id.pre_btn).performClick();
        assertEquals(String.valueOf(Integer.parseInt(year) - 1), text(R.id.year_text));
        assertEquals("176.4" + lbs, text(R.id.heaviest_text));
        assertEquals("154.3" + lbs, text(R.id.lightest_text));
        assertEquals("143.3" + lbs, text(R.id.current_text));
        next.performClick();
        assertEquals(year, text(R.id.year_text));
        assertEquals(View.INVISIBLE, next.getVisibility());

        activity.findViewById(R.id.update_weight_button).performClick();
        WeightDialog dialog = (WeightDialog) MainScreen.latestDialog();
        MainScreen.type(dialog, R.id.weight_input_layout, "150");
        MainScreen.press(DialogInterface.BUTTON_POSITIVE);
        // The 150 typed in the dialog appears with the lbs unit as the new current weight.
        assertEquals("150" + lbs, text(R.id.current_text));
    }

    @Test
    public void averageLineToggleAndPanHintOnce() {
        openReport();
        int lines = plotted();
        activity.findViewById(R.id.chart_legend).performClick();
        // The legend opens a popup held in the fragment's private settingPopup field, which is
        // read by reflection to reach its toggle.
        PopupWindow menu = ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentById(R.id.main_content), "settingPopup");
        menu.getContentView().findViewById(R.id.annual_toogle).performClick();
        assertFalse(menu.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.annual_legend_textView).getVisibility());
        // Turning the annual line off closes the popup, hides its legend entry and drops one
        // series.
        assertEquals(lines - 1, plotted());

        // The hint stays until the chart is first dragged sideways.
        View hint = activity.findViewById(R.id.slide_info);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Bitmap.createBitmap rejects a zero width or height, so the chart must be laid out before
        // it is drawn here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // lays the new chart out
        View chart = chart();
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The events go down at x = 200, move to x = 120 after 20 ms, and lift there at 40 ms,
            // all at y = 100: an 80-pixel drag to the left.
            chart.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], i == 0 ? 200 : 120, 100, 0));
        }
        assertEquals(View.GONE, hint.getVisibility());
        // The drag also saves the ChartSlide flag as true.
        assertTrue(Preferences.getInstance(activity).getBoolean("ChartSlide", false));
    }
}
