/*
 * Drives SettingActivity's settings list under Robolectric. The tests tap rows by adapter position
 * and check the intent each row starts. They also run the weight-and-goal dialog chain, the share,
 * feedback and rate rows, the rating prompt on the main screen, and the developer console unlocked
 * by tapping the version row. The tap, row, latestDialog and press helpers and the app and prefs
 * fields come from the SettingsTestSupport base.
 */
package com.seltavio.drinkwaterpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.developer.DeveloperConsoleActivity;
import com.seltavio.drinkwaterpro.model.WeightRecord;
import com.seltavio.drinkwaterpro.settings.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings list: each row's screen, weight and goal, share/feedback/rate, developer console. */
public class SettingActivityTest extends SettingsTestSupport {

    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Builds a new activity for every tap and returns the next activity it started. If the row
     * started none, this is null and a caller's getComponent call fails.
     */
    private Intent tapRow(int pos) {
        SettingActivity activity = settings();
        tap((RecyclerView) activity.findViewById(R.id.setting_list2), pos);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirScreens() {
        // The array is indexed by row position. A null marks a row that opens a dialog or an
        // external intent, or one not checked here. Rows 3, 13, 15 and 16 are covered by the other
        // tests.
        Class<?>[] screens = {null, NotificationSettingActivity.class, CupSettingActivity.class, null,
                UnitAndFomatSettingActivity.class, DataSettingActivity.class, InterfaceSettingActivity.class,
                FeaturesActivity.class, null, null, null, null, FAQActivity.class, null,
                LanguageSettingActivity.class, null, null, PrivacyPolicyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                assertEquals("row " + i, screens[i].getName(), tapRow(i).getComponent().getClassName());
            }
        }
        // The notification settings row passes ParentActivity 2. If the extra were missing, the
        // default 0 would be read and the assertion would fail.
        assertEquals(2, tapRow(1).getIntExtra("ParentActivity", 0));
    }

    @Test
    public void weightAndGoalChainAsksAboutGoogleFit() {
        SettingActivity activity = settings();
        // Row 3 opens the goal dialog, and its weight_layout opens the weight input dialog on top
        // of it.
        tap((RecyclerView) activity.findViewById(R.id.setting_list2), 3);
        latestDialog().findViewById(R.id.weight_layout).performClick();
        // Lets the click's posted work show the weight dialog before latestDialog is read.
        ShadowLooper.idleMainLooper();
        ((TextInputLayout) latestDialog().findViewById(R.id.weight_input_layout)).getEditText().setText("80");
        press(DialogInterface.BUTTON_POSITIVE);
        // Back on the goal dialog: weight 80 kg gives 80 x 33 ml.
        String shown = ScreenPrinter.texts(latestDialog().getWindow().getDecorView());
        // 80 kg times 33 ml is 2640 ml. Both spellings are accepted because locale formatting may
        // add a grouping comma.
        assertTrue(shown, shown.contains("80") && (shown.contains("2,640") || shown.contains("2640")));
        latestDialog().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The first record stored under today's date must hold the 80 just entered.
        List<WeightRecord> today = WaterDBManager.getInstance().getWeightsByDate(app, prefs.getCurrentDate());
        assertEquals(80.0, today.get(0).getWeight(), 0.01);
        // The weight changed, so the one-time Google Fit question comes; Later turns sync off.
        assertEquals(app.getString(R.string.sync_with_google_fit_tip),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button is the Later answer.
        press(DialogInterface.BUTTON_NEGATIVE);
        // The default passed here is true, so the assertion holds only if the key was actually
        // written as false.
        assertFalse(prefs.getBoolean("SyncWithFit", true));
        assertFalse(prefs.getBoolean("AskSyncWithFit", true));
    }

    @Test
    public void shareFeedbackAndRate() {
        // Row 15 wraps an ACTION_SEND intent in a chooser.
        Intent share = tapRow(15);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Row 13 is also a chooser. Its inner email intent has the app's R.string.mailAddress as
        // the first recipient.
        Intent feedback = (Intent) tapRow(13).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.mailAddress), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Row 16 opens a market URI built from this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), tapRow(16).getDataString());

        // The main screen's tenth start asks for a rating; five stars opens the store once.
        prefs.setAccessCount(9);
        // With the count at 9, this start is the tenth, which brings up the rating dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.rate_review_message),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(splash).getNextStartedActivity();
        // The splash may start other intents before the store one, so these are skipped until an
        // ACTION_VIEW intent appears.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(store);
        // Across this start and the answer to the prompt, the count moved from 9 to 11.
        assertEquals(11, prefs.getAccessCount());
    }

    @Test
    public void tenTapsOnVersionOpenTheDeveloperConsole() {
        SettingActivity activity = settings();
        RecyclerView list = activity.findViewById(R.id.setting_list2);
        // The version row is the last row, at position rows - 1.
        int rows = list.getAdapter().getItemCount();
        for (int i = 0; i < 10; i++) {
            tap(list, rows - 1);
        }
        // Ten taps add exactly one row, the console entry at position rows, right after the
        // version row.
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        assertTrue(((TextView) row(list, rows - 1).findViewById(R.id.list_item_title)).getText().toString().endsWith("(Debug Mode)"));
        tap(list, rows);
        Intent console = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeveloperConsoleActivity.class.getName(), console.getComponent().getClassName());

        // These values are stored before the console is built so its rows have content to show.
        prefs.setString("AlarmList", "Reminder:10:00\n");
        prefs.setString("Errors", "boom\n");
        DeveloperConsoleActivity dev = Robolectric.buildActivity(DeveloperConsoleActivity.class, console).setup().get();
        RecyclerView items = dev.findViewById(R.id.setting_list2);
        // Tapping rows 0 and 2 makes the stored alarm list and error text appear among the list's
        // texts.
        tap(items, 0);
        tap(items, 2);
        String shown = ScreenPrinter.texts(items);
        assertTrue(shown, shown.contains("Reminder:10:00") && shown.contains("boom"));
        // Row 4 posts a notification, and exactly one must exist afterwards.
        tap(items, 4);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
    }
}
