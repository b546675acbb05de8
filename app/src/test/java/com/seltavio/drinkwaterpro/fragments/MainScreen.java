package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.guide.GuideActivity;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the phone app started as a user does on a first run (launcher, guide, main screen), and its parts. */
public final class MainScreen {

    private MainScreen() {
    }

    /** A fresh app started from the launcher: the first run opens the guide. */
    public static GuideActivity openGuide() {
        Fresh.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        return Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
    }

    /** Opens the main screen the guide's button (ok_button or skip_button) leads to; its closing dialogs show. */
    public static SplashActivity finishGuide(GuideActivity guide, int buttonId) {
        guide.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        Intent afterGuide = shadowOf(guide).getNextStartedActivity();
        SplashActivity main = Robolectric.buildActivity(SplashActivity.class, afterGuide).setup().get();
        Fresh.settle();
        return main;
    }

    /** The main screen after the guide's OK; the guide's closing dialogs are left showing. */
    public static SplashActivity startAfterGuide() {
        return finishGuide(openGuide(), R.id.ok_button);
    }

    /** The main screen after the guide's OK, its closing dialogs dismissed. */
    public static SplashActivity start() {
        SplashActivity activity = startAfterGuide();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The first add tap after the guide opens the cup chooser; closed, later taps log the default cup. */
    public static SplashActivity startWithOneCup() {
        SplashActivity main = start();
        click(main.findViewById(R.id.add_cup));
        CupsFragment chooser = (CupsFragment) water(main).getChildFragmentManager().findFragmentByTag(CupsFragment.class.getName());
        click(chooser.getView().findViewById(R.id.cup_setting_frame));
        click(main.findViewById(R.id.add_cup));
        return main;
    }

    public static void open(SplashActivity activity, int navItemId) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(navItemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Logs n drinks of the default cup with the add button (its one-time cup chooser skipped). */
    public static void addCups(SplashActivity activity, int n) {
        Preferences.getInstance(activity).setBoolean("ChooseDefaultCup", false);
        for (int i = 0; i < n; i++) {
            activity.findViewById(R.id.add_cup).performClick();
            Fresh.settle();
        }
    }

    public static WaterFragment water(SplashActivity main) {
        return (WaterFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    public static DayFragment day(SplashActivity activity) {
        return (DayFragment) water(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
    }

    public static String target(SplashActivity main) {
        return ((TextView) main.findViewById(R.id.drink_target)).getText().toString();
    }

    /** The cell at index of the shown day's cup grid (records first, then the reminder cell). */
    public static View cupCell(SplashActivity main, int index) {
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.cup_grid);
        int columns = ((ViewGroup) grid.getChildAt(0)).getChildCount();
        return ((ViewGroup) grid.getChildAt(index / columns)).getChildAt(index % columns);
    }

    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the latest dialog and returns the dialog showing next. */
    public static AlertDialog press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        Fresh.settle();
        return (AlertDialog) latestDialog();
    }

    public static void type(Dialog dialog, int inputLayoutId, String text) {
        ((TextInputLayout) dialog.findViewById(inputLayoutId)).getEditText().setText(text);
    }

    public static String input(Dialog dialog, int inputLayoutId) {
        return ((TextInputLayout) dialog.findViewById(inputLayoutId)).getEditText().getText().toString();
    }

    /** Sets the picker as a finger would: the clock header does not hold the keyboard focus. */
    public static void setTime(AlertDialog picker, int hour, int minute) {
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        TimePicker time = (TimePicker) picker.findViewById(R.id.dialog_time);
        time.setHour(hour);
        time.setMinute(minute);
    }

    public static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }
}
