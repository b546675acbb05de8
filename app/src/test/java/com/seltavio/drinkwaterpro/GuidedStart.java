package com.seltavio.drinkwaterpro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.fragments.WaterFragment;
import com.seltavio.drinkwaterpro.guide.GuideActivity;
import com.seltavio.drinkwaterpro.shealth.SHealthManager;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.SoundPlayer;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the phone app as a user does on a first run, launcher -> guide -> main screen.
 */
public final class GuidedStart {

    private GuidedStart() {
    }

    /**
     * Lets the app's worker threads of an earlier test finish, then makes anew the singletons that keep
     * the previous test's application. Error reports go to this machine.
     */
    public static void freshApp() {
        if (System.getProperty("drinkwater.report.url") == null) {
            System.setProperty("drinkwater.report.url", "http://127.0.0.1:9/errorreport.php");
        }
        joinAppThreads();
        for (Class<?> c : new Class<?>[]{Preferences.class, TrackerLog.class, SoundPlayer.class, SHealthManager.class}) {
            ReflectionHelpers.setStaticField(c, c == Preferences.class ? "sInstance" : "instance", null);
        }
    }

    /** Waits for the worker threads the app started (reminder scheduling, reports). */
    public static void joinAppThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.seltavio") && t.getKey() != Thread.currentThread()) {
                    try {
                        t.getKey().join(10000);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    break;
                }
            }
        }
    }

    public static GuideActivity openGuide() {
        freshApp();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        return Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
    }

    /** Opens the main screen the guide's button (ok_button or skip_button) leads to. */
    public static ActivityController<SplashActivity> finishGuide(GuideActivity guide, int buttonId) {
        guide.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        Intent afterGuide = shadowOf(guide).getNextStartedActivity();
        ActivityController<SplashActivity> main = Robolectric.buildActivity(SplashActivity.class, afterGuide).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static ActivityController<SplashActivity> start() {
        return finishGuide(openGuide(), R.id.ok_button);
    }

    /** The main screen after the guide's OK, its closing dialogs dismissed. */
    public static SplashActivity today() {
        SplashActivity main = start().get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
        return main;
    }

    public static WaterFragment water(SplashActivity main) {
        return (WaterFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);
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

    public static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the picker as a finger would: the clock header does not hold the keyboard focus. */
    public static void setTime(AlertDialog picker, int hour, int minute) {
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
        TimePicker time = (TimePicker) picker.findViewById(R.id.dialog_time);
        time.setHour(hour);
        time.setMinute(minute);
    }
}
