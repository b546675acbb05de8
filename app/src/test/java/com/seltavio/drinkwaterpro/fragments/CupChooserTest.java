/*
 * Robolectric tests of the cup chooser (CupsFragment) and its custom-cup and edit-cup dialogs, all
 * child fragments of WaterFragment found by their class-name tag. The helpers force a wide layout
 * on a RecyclerView so that every row has a view, read the rows by their capacity text, and read
 * cups from WaterDBManager. Each test starts from MainScreen.start and checks results in three
 * places: the drink target text, Preferences (default cup id and cup order) and the database.
 * Fresh.joinWorkers runs after every test.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.model.Cup;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.seltavio.drinkwaterpro.fragments.MainScreen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CupChooserTest {

    @After
    public void settle() {
        Fresh.joinWorkers();
    }

    /**
     * Null when no fragment of that type is showing, which is how the tests check that a dialog
     * closed.
     */
    static Fragment shown(SplashActivity main, Class<?> type) {
        return water(main).getChildFragmentManager().findFragmentByTag(type.getName());
    }

    static RecyclerView list(SplashActivity main, Class<?> type, int listId) {
        RecyclerView list = (RecyclerView) shown(main, type).getView().findViewById(listId);
        // Laid out wide enough to hold every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Layout must follow measure. RecyclerView only creates views for positions inside its
        // bounds, so on a narrow list findViewByPosition would give null for rows that are off
        // screen.
        list.layout(0, 0, 8000, 800);
        return list;
    }

    static View row(SplashActivity main, int position) {
        // Positions are adapter positions: 0 is "Custom" and the last one is the settings row.
        return list(main, CupsFragment.class, R.id.cups_recycler_view).getLayoutManager().findViewByPosition(position);
    }

    /** The chooser's rows as shown: "Custom", the cups, then "settings". */
    static List<String> rows(SplashActivity main) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(main, CupsFragment.class, R.id.cups_recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView capacity = (TextView) row(main, i).findViewById(R.id.cup_capacity);
            // Only the settings row lacks a cup_capacity view.
            rows.add(capacity == null ? "settings" : capacity.getText().toString());
        }
        return rows;
    }

    static View cupRow(SplashActivity main, String text) {
        return row(main, rows(main).indexOf(text));
    }

    static Cup cup(SplashActivity main, String id) {
        // Ids are strings here; a deleted cup reads back as null, as the edit-mode test checks.
        return WaterDBManager.getInstance().getCupById(main, id);
    }

    @Test
    public void chosenCupBecomesTheDefaultAndIsLogged() {
        SplashActivity main = start();
        // The first tap after the guide opens the chooser.
        click(main.findViewById(R.id.add_cup));
        // Picking 7 oz closes the chooser and logs 7 oz at once, giving 7 of 72.5.
        click(cupRow(main, "7 oz"));
        assertNull(shown(main, CupsFragment.class));
        assertEquals("7/72.5oz", target(main));
        click(main.findViewById(R.id.add_cup));
        // The next add logs the new default again: 7 + 7 = 14.
        assertEquals("14/72.5oz", target(main));
        click(main.findViewById(R.id.edit_cup));
        assertEquals(View.VISIBLE, cupRow(main, "7 oz").findViewById(R.id.default_icon).getVisibility());
        // 9 oz was the default before the pick, so its icon is now hidden.
        assertEquals(View.GONE, cupRow(main, "9 oz").findViewById(R.id.default_icon).getVisibility());
    }

    @Test
    public void editModeDeletesAndReordersCups() {
        SplashActivity main = start();
        Preferences prefs = Preferences.getInstance(main);
        click(main.findViewById(R.id.edit_cup));
        List<String> before = rows(main);
        // Tapping the last row, settings, switches the chooser into edit mode, where rows show
        // their delete buttons.
        click(row(main, before.size() - 1));
        // Deleting the default cup (9 oz) moves the default to the first cup left.
        click(cupRow(main, "9 oz").findViewById(R.id.delete));
        // Cup id "1" is the 9 oz cup; its database row is gone.
        assertNull(cup(main, "1"));
        assertFalse(rows(main).contains("9 oz"));
        // The order list holds integers and the default id is a string, so the first id is turned
        // into a string for the comparison.
        assertEquals(prefs.getOrderedCupIndexes().get(0) + "", prefs.getCupId());

        // Drag the first cup two places to the right: the new order is kept.
        RecyclerView list = list(main, CupsFragment.class, R.id.cups_recycler_view);
        ItemTouchHelper dragger = null;
        // ItemTouchHelper attaches itself as an item decoration, so scanning the decorations finds
        // it.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) dragger = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        List<String> start = rows(main);
        // Row 1 is the first cup, because row 0 is "Custom".
        View first = row(main, 1);
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // The down event comes before startDrag so the helper has a starting touch point.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        dragger.startDrag(list.findContainingViewHolder(first));
        // Moves advance a quarter width at a time up to three widths. For a 200 px row the steps
        // are 1, 51, 101 … 551.
        for (int step = 1; step <= 3 * first.getWidth(); step += first.getWidth() / 4) {
            touch(list, MotionEvent.ACTION_MOVE, x + step, y);
            // Laying out again after each move lets the helper see the rows in their swapped
            // places.
            list(main, CupsFragment.class, R.id.cups_recycler_view);
        }
        touch(list, MotionEvent.ACTION_UP, x + 3 * first.getWidth(), y);
        assertEquals(start.get(1), rows(main).get(3));
        // The cup dragged from 1 to 3 shifts the old second cup down into position 1.
        assertEquals(start.get(2), rows(main).get(1));
        List<String> moved = rows(main);
        click(shown(main, CupsFragment.class).getView().findViewById(R.id.cup_setting_frame));
        click(main.findViewById(R.id.edit_cup));
        // After closing and reopening the chooser the dragged order is still there, so it was
        // stored.
        assertEquals(moved, rows(main));
    }

    static void type(SplashActivity main, Class<?> dialog, String text) {
        ((TextView) shown(main, dialog).getView().findViewById(R.id.capacity_edit)).setText(text);
    }

    /**
     * Empty while the typed value is valid.
     */
    static String error(SplashActivity main, Class<?> dialog) {
        return ((TextView) shown(main, dialog).getView().findViewById(R.id.error_msg)).getText().toString();
    }

    @Test
    public void customCupIsCheckedThenSavedAndLogged() {
        SplashActivity main = start();
        // Zero and an amount over the limit both show this same message.
        String invalid = main.getString(R.string.number_invalid);
        click(main.findViewById(R.id.edit_cup));
        click(row(main, 0));
        type(main, CustomCupFragment.class, "0");
        click(shown(main, CustomCupFragment.class).getView().findViewById(R.id.button_done));
        assertEquals(invalid, error(main, CustomCupFragment.class));
        // 600 oz is past the 16500 ml limit.
        type(main, CustomCupFragment.class, "600");
        click(shown(main, CustomCupFragment.class).getView().findViewById(R.id.button_done));
        assertEquals(invalid, error(main, CustomCupFragment.class));

        type(main, CustomCupFragment.class, "25");
        // The error clears as soon as valid text is typed, before Done is pressed.
        assertEquals("", error(main, CustomCupFragment.class));
        // Icon position 2 gives the image "cup3"; position 1 gives "cup2" in the next test.
        click(list(main, CustomCupFragment.class, R.id.cup_icons).getLayoutManager().findViewByPosition(2));
        click(shown(main, CustomCupFragment.class).getView().findViewById(R.id.button_done));
        assertNull(shown(main, CustomCupFragment.class));
        Preferences prefs = Preferences.getInstance(main);
        Cup added = cup(main, prefs.getCupId());
        assertEquals("cup3", added.getImage());
        assertEquals(25.0, added.getCapacity(), 0);
        // A saved custom cup becomes the default and moves to the front of the order.
        assertEquals(added.getId(), (int) prefs.getOrderedCupIndexes().get(0));
        // It is also logged right away: 25 of 72.5.
        assertEquals("25/72.5oz", target(main));
    }

    @Test
    public void customCupLikeAnExistingOneReusesIt() {
        SplashActivity main = start();
        int cups = WaterDBManager.getInstance().getAllCups(main).size();
        click(main.findViewById(R.id.edit_cup));
        click(row(main, 0));
        // cup2 with 12 oz is a seeded cup.
        type(main, CustomCupFragment.class, "12.0");
        click(list(main, CustomCupFragment.class, R.id.cup_icons).getLayoutManager().findViewByPosition(1));
        click(shown(main, CustomCupFragment.class).getView().findViewById(R.id.button_done));
        // Matching an existing cup by capacity and icon adds no new row.
        assertEquals(cups, WaterDBManager.getInstance().getAllCups(main).size());
        // The default becomes the existing cup with id 2 instead of a new one.
        assertEquals("2", Preferences.getInstance(main).getCupId());
        assertEquals("12/72.5oz", target(main));
    }

    @Test
    public void editedCupKeepsItsIdWithTheNewCapacity() {
        SplashActivity main = start();
        click(main.findViewById(R.id.edit_cup));
        List<String> rows = rows(main);
        click(row(main, rows.size() - 1));
        // In edit mode, tapping a cup's capacity opens EditCupFragment with the current value
        // filled in.
        click(cupRow(main, "12 oz").findViewById(R.id.capacity_layout));
        TextView capacity = (TextView) shown(main, EditCupFragment.class).getView().findViewById(R.id.capacity_edit);
        assertEquals("12", capacity.getText().toString());
        type(main, EditCupFragment.class, "-1");
        click(shown(main, EditCupFragment.class).getView().findViewById(R.id.button_done));
        // Negative values get the same invalid-number message as zero.
        assertEquals(main.getString(R.string.number_invalid), error(main, EditCupFragment.class));
        type(main, EditCupFragment.class, "13.5");
        click(shown(main, EditCupFragment.class).getView().findViewById(R.id.button_done));
        assertNull(shown(main, EditCupFragment.class));
        assertEquals(13.5, cup(main, "2").getCapacity(), 0);
        assertEquals("cup2", cup(main, "2").getImage());
        // The cup keeps its id, its image and its place in the order; only the capacity changes.
        assertEquals(rows.indexOf("12 oz"), rows(main).indexOf("13.5 oz"));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same moment; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling the main looper runs whatever the event posted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
