/*
 * Drives the cup list screen through its rows and dialogs. Editing the first cup's capacity must
 * change both the row text and the stored cup, and deleting a row must shrink the adapter, the cup
 * table and the saved order alike. A list cut down to one cup offers delete again once a cup is
 * added, and a capacity that is too large or not a number is refused with a toast, leaving the row
 * as it was.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.fragments.CustomCupFragment;
import com.seltavio.drinkwaterpro.intake.CupOrderHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;

/** Cup list: edit a cup's capacity (CupCapacityDialog), delete a cup; capacity bound. */
public class CupSettingTest extends SettingsTestSupport {

    private CupSettingActivity activity;
    private RecyclerView list;

    /**
     * A new activity is set up before each test, so list always belongs to the current screen.
     */
    @Before
    public void open() {
        activity = Robolectric.buildActivity(CupSettingActivity.class).setup().get();
        list = activity.findViewById(R.id.cup_list);
    }

    /**
     * The looper is idled after the click so the edit dialog exists before latestDialog reads it;
     * only then is the text typed and the positive button pressed.
     */
    private void editFirstCup(String capacity) {
        row(list, 0).findViewById(R.id.edit_button).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) latestDialog().findViewById(R.id.cup_capacity_edit)).setText(capacity);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private String firstCupText() {
        return ((TextView) row(list, 0).findViewById(R.id.cup_capacity)).getText().toString();
    }

    @Test
    public void cupListEditAndDelete() {
        // The id comes from the saved order before editing, and row 0 is taken to show this cup,
        // so the stored cup can be looked up by the same id afterwards.
        int firstId = CupOrderHelper.loadOrder(activity).get(0).getId();
        editFirstCup("250");
        // startsWith allows further text after the number, and the row text doubles as the failure
        // message.
        assertTrue(firstCupText(), firstCupText().startsWith("250"));
        assertEquals(250.0, WaterDBManager.getInstance().getCupById(activity, "" + firstId).getCapacity(), 0.001);

        int cups = list.getAdapter().getItemCount();
        // The last row is deleted, and the adapter, the cup table and the saved order must each
        // drop by exactly one.
        row(list, cups - 1).findViewById(R.id.delete).performClick();
        assertEquals(cups - 1, list.getAdapter().getItemCount());
        assertEquals(cups - 1, WaterDBManager.getInstance().getAllCups(activity).size());
        assertEquals(cups - 1, CupOrderHelper.loadOrder(activity).size());
    }

    @Test
    public void aCupAddedToASingleCupListCanBeDeleted() {
        // Deleted down to one cup, then a cup added from the add button: the rows offer delete again.
        while (list.getAdapter().getItemCount() > 1) {
            // Row 1 is always the one deleted, so row 0 survives and the loop ends with a single
            // row.
            row(list, 1).findViewById(R.id.delete).performClick();
        }
        activity.findViewById(R.id.add_cup).performClick();
        ShadowLooper.idleMainLooper();
        // The custom cup fragment is looked up by its class name, used as its tag.
        Fragment custom = activity.getSupportFragmentManager().findFragmentByTag(CustomCupFragment.class.getName());
        ((TextView) custom.getView().findViewById(R.id.capacity_edit)).setText("300");
        custom.getView().findViewById(R.id.button_done).performClick();
        ShadowLooper.idleMainLooper();
        // The kept cup plus the new one gives two rows, and the new row's delete button must be
        // visible.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void capacityAboveTheLargestCupOrNotANumberIsRefused() {
        String before = firstCupText();
        // One value above the capacity bound and one that is not a number; the toasts are reset
        // each round so showedToast only sees this attempt.
        for (String bad : new String[]{"16501", "abc"}) {
            ShadowToast.reset();
            editFirstCup(bad);
            assertTrue(ShadowToast.showedToast(app.getString(R.string.number_invalid)));
            // After each refusal, the row must still show the text captured before editing.
            assertEquals(before, firstCupText());
        }
    }
}
