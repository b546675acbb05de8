/*
 * Switches reminders to the mode set in preferences: with smart reminders on it cancels fixed-time
 * alarms and schedules automatic ones, otherwise the reverse, so only one mode's alarms stay
 * pending; it then stores the current time under "AST".
 */
package com.seltavio.drinkwaterpro.util;

import android.content.Context;

import com.seltavio.common.AppInfo;

public class AlarmRefresher {
    public static void rescheduleAlarms(Context context) {
        AppInfo.log("scheduleNotification");
        final Preferences pref = Preferences.getInstance(context);
        if(pref.isSmartReminder()) {
            FixedTimeScheduler.cancelFixedAlarms(context);
            NotificationScheduler.scheduleAutoReminders(context, true);
        }
        else {
            NotificationScheduler.cancelAlarms(context);
            FixedTimeScheduler.scheduleReminders(context, true);
        }
        pref.setLong("AST", System.currentTimeMillis());
    }
}
