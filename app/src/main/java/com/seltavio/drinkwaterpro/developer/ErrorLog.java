/*
 * Keeps a running error log as one growing string in the Errors preference, appending a
 * timestamped entry per call and clearing it by storing an empty string.
 */
package com.seltavio.drinkwaterpro.developer;

import android.content.Context;

import com.seltavio.drinkwaterpro.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ErrorLog {

    public static void appendError(Context context, String error, String class_name, String method) {
        Calendar calendar = Calendar.getInstance();
        // With nothing stored yet the log starts from the header line; each entry adds a timestamp
        // line and then a tab-separated error, class and method line.
        String errors = Preferences.getInstance(context).getString("Errors", "Errors:\n");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder newErrors = new StringBuilder(errors);
        newErrors.append(df.format(calendar.getTime())).append("\n");
        newErrors.append(error).append("\t").append(class_name).append("\t").append(method);

        Preferences.getInstance(context).setString("Errors", newErrors.toString()+"\n");
    }

    public static void clearErrors(Context context) {
        Preferences.getInstance(context).setString("Errors", "");
    }

}
