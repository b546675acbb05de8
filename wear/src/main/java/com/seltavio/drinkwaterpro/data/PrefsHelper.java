/*
 * Every accessor reads or writes the app's default SharedPreferences by key, and writes are
 * committed through apply. Beside the plain typed get and put calls are two decoders: one turns
 * the stored reminder text into a Date, the other turns the stored Base64 JSON into Cup objects.
 * Both give null when the value is absent or bad.
 */
package com.seltavio.drinkwaterpro.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.seltavio.drinkwaterpro.entity.Cup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The watch's preference store, filled by WaterListenerService with what the handheld sends.
 */
public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * -1 (never synced) leaves the device language.
     */
    public static int getLanguage(Context context) {
        return prefs(context).getInt("Language", -1);
    }

    public static void setLanguage(Context context, int language) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read straight afterwards already sees the new value.
        prefs(context).edit().putInt("Language", language).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * The handheld sends "yyyy-MM-dd HH:mm", or "" when no reminder is due; that and an
     * unparsable value give null.
     */
    public static Date getNextAlarmTime(Context context) {
        String value = getString(context, "NextAlarmTime", "");
        if (value == null || "".equals(value)) {
            return null;
        }
        try {
            // A fixed English locale makes parsing independent of the device language, and the
            // device time zone is used. The default lenient parser rolls over out-of-range fields
            // and ignores any text after the minutes.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "Cups" holds the handheld's cup list as Base64 of its JSON array
     * ([{"id":1,"capacity":250.0,"unit":"ml","image":"cup1"}, ...]). Null when none is stored.
     */
    public static List<Cup> getCups(Context context) {
        String value = getString(context, "Cups", null);
        if (value == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(new String(Base64.decode(value, Base64.DEFAULT)));
            List<Cup> cups = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // A missing id or capacity throws and drops the whole list. A missing unit or
                // image gives null, and CupListAdapter shows a null unit as ounces.
                cups.add(new Cup(item.getInt("id"), item.getDouble("capacity"),
                        item.optString("unit", null), item.optString("image", null)));
            }
            return cups;
        } catch (JSONException e) {
            e.printStackTrace();
            // This null matches the never-stored case, which CupListAdapter shows as no rows.
            return null;
        }
    }
}
