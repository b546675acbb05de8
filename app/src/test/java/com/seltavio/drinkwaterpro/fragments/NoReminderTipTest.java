/*
 * Robolectric tests of the tip the app shows on first start when the device maker and an
 * auto-start settings screen are faked. Setup sets the maker name and registers the settings
 * activity with the shadow package manager before any activity is built, so the first start
 * already sees both. One test waits out the tip's ten-second lock, presses its button, and checks
 * that the settings screen is launched and the guide's closing dialog follows. The other dismisses
 * the tip and reopens it from the day screen's banner.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltavio.common.Fresh;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.SplashActivity;
import com.seltavio.drinkwaterpro.dialog.GuideDoneDialog;
import com.seltavio.drinkwaterpro.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** On a phone known to stop background apps, the first start shows the auto-start tip. */
@RunWith(RobolectricTestRunner.class)
public class NoReminderTipTest {

    private static final ComponentName AUTO_START = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");

    @Before
    public void xiaomiPhone() {
        ShadowBuild.setManufacturer("Xiaomi");
        // Adds the component to the shadow package manager so queries for it resolve in the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(AUTO_START);
    }

    @Test
    public void tipWaitsTenSecondsThenOpensAutoStartSettings() {
        SplashActivity activity = MainScreen.startAfterGuide();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notification_enable_tip_title, activity.getString(R.string.device_name_mi)),
                ((TextView) tip.findViewById(R.id.title)).getText().toString());
        View go = tip.findViewById(R.id.positive_cover);
        // The button starts locked; idleFor moves the paused main looper's clock ten seconds ahead
        // and runs the tasks posted for that span, after which the button is enabled.
        assertFalse(go.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(go.isEnabled());

        go.performClick();
        // getNextStartedActivity pops the latest intent recorded by the shadow application, so
        // this checks that the button launched exactly the registered component.
        assertEquals(AUTO_START, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
        Fresh.settle();
        // One tip only; after it the guide's closing dialog, and the first start is over.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every dialog shown so far must be closed unless it is the GuideDoneDialog, which
            // must still be open.
            assertEquals(dialog instanceof GuideDoneDialog, dialog.isShowing());
        }
        assertFalse(Preferences.getInstance(activity).isFirstBoot());
    }

    @Test
    public void laterLeavesABannerThatReopensTheTipAtOnce() {
        SplashActivity activity = MainScreen.startAfterGuide();
        Dialog tip = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        tip.findViewById(R.id.negative_layout).performClick();
        Fresh.settle();
        assertFalse(tip.isShowing());
        View banner = MainScreen.day(activity).getView().findViewById(R.id.no_reminder_tip_card);
        assertEquals(View.VISIBLE, banner.getVisibility());

        banner.performClick();
        Dialog again = MainScreen.latestDialog();
        assertNotSame(tip, again);
        // The reopened tip is a fresh dialog whose button is enabled at once, without the
        // ten-second wait.
        assertTrue(again.findViewById(R.id.positive_cover).isEnabled());
    }
}
