package com.seltavio.drinkwaterpro.settings;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/**
 * Base of the settings tests: each test starts past the first run (Fresh.guideDone); helpers find
 * and tap list rows and answer the time, menu and button dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SettingsTestSupport {

    protected Application app;
    protected Preferences prefs;

    @Before
    public void firstRunDone() {
        app = RuntimeEnvironment.getApplication();
        prefs = Fresh.guideDone();
    }

    /** Lays the list out tall enough to hold every row. */
    private static <T extends View> T tall(T list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list;
    }

    public static View row(RecyclerView list, int pos) {
        return tall(list).getLayoutManager().findViewByPosition(pos);
    }

    public static void tap(RecyclerView list, int pos) {
        row(list, pos).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View row(ListView list, int pos) {
        return tall(list).getChildAt(pos - list.getFirstVisiblePosition());
    }

    public static void tap(ListView list, int pos) {
        list.performItemClick(row(list, pos), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    /** Chooses an item of the popup menu that is showing (support PopupMenu). */
    public static void chooseMenuItem(int itemId) {
        ListView items = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the time picker of the latest dialog and presses its positive button. */
    public static void pickTime(int hour, int minute) {
        Dialog dialog = latestDialog();
        TimePicker picker = dialog.findViewById(R.id.dialog_time);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps an entry of the latest dialog's choice list (framework or support AlertDialog). */
    public static void chooseListItem(int which) {
        Dialog d = latestDialog();
        (d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView()).performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the latest dialog (framework or support AlertDialog). */
    public static void press(int which) {
        Dialog d = latestDialog();
        (d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }
}
