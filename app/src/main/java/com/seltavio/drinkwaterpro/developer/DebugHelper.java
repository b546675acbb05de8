package com.seltavio.drinkwaterpro.developer;

import android.content.Context;

import com.seltavio.common.TrackerLog;
import com.seltavio.drinkwaterpro.db.WaterDBManager;
import com.seltavio.drinkwaterpro.util.DateFormatUtil;
import com.seltavio.drinkwaterpro.util.Preferences;

/**
 * Debug aids used while the debug flag is on.
 */
public class DebugHelper {

    /**
     * Called after the date changed: with the debug flag on, writes the previous day's total and
     * percent to the tracker log, which the debug report includes.
     */
    public static void updateHistoryWater(Context context) {
        Preferences prefs = Preferences.getInstance(context);
        if (!prefs.isDebug()) {
            return;
        }
        String date = DateFormatUtil.getPreviousDate(context, prefs.getCurrentDate());
        WaterDBManager db = WaterDBManager.getInstance();
        TrackerLog.getInstance(context).logToService("History water " + date + ": "
                + db.getDailyTotal(context, date) + " " + prefs.getUserWaterUnit() + ", "
                + db.getDailyPercent(context, date) + "%");
    }
}
