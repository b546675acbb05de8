/*
 * Robolectric tests that log 9 oz drinks through MainScreen until the daily goal is passed, then
 * look at the congratulation dialog fragment. That fragment is held by the day page's child
 * fragment manager under CongratulationFragment's class name. One test shares it and reads the
 * chooser intent it starts. The other closes it with the back key and checks that the fragment is
 * removed.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.ScreenPrinter;
import com.seltavio.drinkwaterpro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cup that reaches the daily goal brings the congratulation, which can be shared. */
@RunWith(RobolectricTestRunner.class)
public class CongratulationTest {

    /**
     * Returns null while no congratulation is shown, so the tests can assert its absence both
     * before the goal and after it closes.
     */
    private static DialogFragment congratulation(SplashActivity activity) {
        return (DialogFragment) MainScreen.day(activity).getChildFragmentManager()
                .findFragmentByTag(CongratulationFragment.class.getName());
    }

    @Test
    public void ninthCupOfNineOuncesReachesTheGoalAndIsShared() {
        SplashActivity activity = MainScreen.start();
        MainScreen.addCups(activity, 8);   // 72 of 72.5 oz
        assertNull(congratulation(activity));
        // The ninth 9 oz cup brings the total to 81 oz, past 72.5, so the fragment now exists.
        MainScreen.addCups(activity, 1);
        DialogFragment shown = congratulation(activity);
        // The decor view is the root of the whole dialog, so the text search covers every TextView
        // in it.
        View content = shown.getDialog().getWindow().getDecorView();
        assertTrue(ScreenPrinter.texts(content).contains(activity.getString(R.string.daily_goal_reached)));
        // Dark on the white card.
        assertTrue(Color.luminance(((TextView) content.findViewById(R.id.congratulation_text)).getCurrentTextColor()) < 0.5f);

        content.findViewById(R.id.btn_share).performClick();
        // Settling lets the dismissal and the activity start run before the lookups below.
        Fresh.settle();
        assertNull(congratulation(activity));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is filled with 9, the number of cups logged.
        assertEquals(activity.getString(R.string.share_content, 9), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backKeyClosesTheCongratulationForGood() {
        // Closed with the back key, the congratulation is removed from the screen, not left behind.
        SplashActivity activity = MainScreen.start();
        MainScreen.addCups(activity, 9);
        Dialog dialog = congratulation(activity).getDialog();
        // A full back press is a down event followed by an up event.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Fresh.settle();
        assertFalse(dialog.isShowing());
        // The fragment itself must be gone as well, not only its dialog hidden.
        assertNull(congratulation(activity));
    }
}
