package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.guide.GuideActivity;
import com.seltavio.drinkwaterpro.shealth.SHealthManager;
import com.seltavio.drinkwaterpro.util.Preferences;
import com.seltavio.drinkwaterpro.util.SoundPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the main screen reached as on a first start (guide, Skip, GuideFinish), and its parts. */
public final class MainScreen {

    private MainScreen() {
    }

    /** The guide's closing dialogs are left showing. */
    public static SplashActivity startAfterGuide() {
        settle();
        // Singletons that keep the previous test's application are made anew.
        for (Class<?> c : new Class<?>[]{Preferences.class, TrackerLog.class, SoundPlayer.class, SHealthManager.class}) {
            ReflectionHelpers.setStaticField(c, c == Preferences.class ? "sInstance" : "instance", null);
        }
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.skip_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent afterGuide = shadowOf(guide).getNextStartedActivity();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, afterGuide).setup().get();
        settle();
        return activity;
    }

    public static SplashActivity start() {
        SplashActivity activity = startAfterGuide();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper, waits for the worker threads it started (reminder scheduling), runs it again. */
    public static void settle() {
        ShadowLooper.idleMainLooper();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Error reports posting to the network are not waited for.
            if (thread.getKey().getName().startsWith("Thread-") && !Arrays.toString(thread.getValue()).contains("java.net.")) {
                try {
                    thread.getKey().join(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        ShadowLooper.idleMainLooper();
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
            settle();
        }
    }

    public static DayFragment day(SplashActivity activity) {
        WaterFragment water = (WaterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return (DayFragment) water.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
    }

    /** Presses a button of the latest dialog and returns the dialog showing next. */
    public static AlertDialog press(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        settle();
        return (AlertDialog) latestDialog();
    }

    public static void type(Dialog dialog, int inputLayoutId, String text) {
        ((TextInputLayout) dialog.findViewById(inputLayoutId)).getEditText().setText(text);
    }

    public static String input(Dialog dialog, int inputLayoutId) {
        return ((TextInputLayout) dialog.findViewById(inputLayoutId)).getEditText().getText().toString();
    }

    public static Dialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }
}
