/*
 * Exercises the reminder settings ListView: the mode buttons in row 1, smart reminders and their
 * interval in row 3, and sound, volume, sound style, vibration and LED in rows 6 to 10. A new
 * NotificationSettingActivity and its list are built before each test. Each check reads back both
 * the stored preference and the text of the same row. Intervals are stored in minutes, and a value
 * outside 20 to 180 is refused with a toast while the old value stays.
 */
package com.seltavio.drinkwaterpro.settings;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reminder mode, smart interval reminders, sound, volume, vibration and LED. */
public class ReminderSettingsTest extends SettingsTestSupport {

    private NotificationSettingActivity activity;
    private ListView list;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
        list = activity.findViewById(R.id.setting_list);
    }

    /**
     * row lays the list out again before returning the view, so the text reflects the last tap.
     */
    private String text(int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    @Test
    public void reminderModeButtonsSwitchTheMode() {
        View modeRow = row(list, 1);
        modeRow.findViewById(R.id.turn_off).performClick();
        // Idling runs what the click posted, so both the saved mode and today's mode read 0
        // afterwards.
        ShadowLooper.idleMainLooper();
        assertEquals(0, prefs.getReminderMode());
        assertEquals(0, prefs.getTodayReminderMode());
        assertEquals(app.getString(R.string.reminder_turned_off), text(1, R.id.reminder_name));
        // With reminders off the reminder rows no longer take taps.
        assertFalse(list.getAdapter().isEnabled(3));

        row(list, 1).findViewById(R.id.mute_reminder_ahead).performClick();
        assertEquals(2, prefs.getReminderMode());
        assertEquals(app.getString(R.string.lazy_reminder), text(1, R.id.reminder_name));
    }

    @Test
    public void smartRemindersAndTheirInterval() {
        // Smart mode is forced off first, so the first tap on row 3 is the one that turns it on.
        prefs.setBoolean("SmartReminder", false);
        tap(list, 3);
        assertTrue(prefs.isSmartReminder());

        // Smart mode on: the row opens its menu; the interval picker stores 1:30 as 90 minutes.
        tap(list, 3);
        chooseMenuItem(R.id.menu_interval);
        // The minute argument is a step index of five minutes, as the cases in the next test bear
        // out: (1, 6) gives 60 + 6 × 5 = 90.
        pickTime(1, 6);
        assertEquals(90, android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("NotificationInterval", 60));
        assertTrue(text(3, R.id.list_item_subtitle).contains("90"));
    }

    @Test
    public void intervalOutside20To180MinutesIsRefused() {
        int[][] times = {{0, 3}, {3, 1}, {0, 4}, {3, 0}};   // 15, 185 refused; 20, 180 kept
        // 60 is the fallback of getInt, so an expected 60 means nothing was stored and the refusal
        // toast must have shown. With five-minute steps, {0, 4} = 20 and {3, 0} = 180 are kept, so
        // both bounds are inclusive.
        int[] expected = {60, 60, 20, 180};
        for (int i = 0; i < times.length; i++) {
            // Toasts are cleared each round so showedToast only sees this round's toast.
            ShadowToast.reset();
            tap(list, 3);
            chooseMenuItem(R.id.menu_interval);
            pickTime(times[i][0], times[i][1]);
            assertEquals(expected[i], android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                    .getInt("NotificationInterval", 60));
            assertEquals(expected[i] == 60, ShadowToast.showedToast(app.getString(R.string.invalide_preriod)));
        }
    }

    @Test
    public void soundVolumeVibrationAndLed() {
        // One tap turns sound off and the row shows the off label. The second tap turns sound on
        // again before the volume check.
        tap(list, 6);
        assertFalse(prefs.isNotificationSoundEnabled());
        assertEquals(app.getString(R.string.state_off), text(6, R.id.list_item_subtitle));
        tap(list, 6);

        // Volume: the dialog plays the reminder sound while the bar moves; OK sets the stream.
        Uri sound = prefs.getNotificationSoundUri();
        // Registers the reminder sound's data source with the shadow media player, with a 500 ms
        // duration and no preparation delay, so the dialog can load and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        tap(list, 7);
        SeekBar bar = latestDialog().findViewById(R.id.volume_seekbar);
        bar.setProgress(0);
        // Starting from 0, one right-arrow key moves the bar by its key step. The resulting
        // progress is read back rather than assumed.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int chosen = bar.getProgress();
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The chosen progress is set as the notification stream volume and shown at the end of row
        // 7's subtitle after a colon.
        assertEquals(chosen, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(text(7, R.id.list_item_subtitle).endsWith(": " + chosen));

        tap(list, 8);
        // The sound button in the style dialog stores the app's raw water sound URI and relabels
        // row 8.
        latestDialog().findViewById(R.id.btn_style_sound).performClick();
        assertEquals("android.resource://com.seltavio.drinkwaterpro/raw/water", prefs.getNotificationSoundUrl());
        assertEquals(app.getString(R.string.style_sound), text(8, R.id.list_item_subtitle));

        // After one tap each, vibration reads off and the LED reads on.
        tap(list, 9);
        assertFalse(prefs.isVibrationEnabled());
        tap(list, 10);
        assertTrue(prefs.isLedEnabled());
        assertEquals(app.getString(R.string.state_on), text(10, R.id.list_item_subtitle));
    }
}
