/*
 * Persists GoogleAnalyticsHelper's throttle map as one JSON string under the key SessionEvent in
 * the private GA_PREFER preferences file. loadSessions returns null when nothing is stored or the
 * JSON cannot be parsed. saveSessions replaces the whole string on each call.
 */
package com.seltavio.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class SessionStore {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("GA_PREFER",
                Context.MODE_PRIVATE);
    }

    public static HashMap<String, EventRecord> loadSessions(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String jsonObject = prefs.getString("SessionEvent", null);
        HashMap<String, EventRecord> sessions = null;

        if (jsonObject != null) {
            try {
                Gson gson = new Gson();
                // The TypeToken keeps the generic type, so each map value is rebuilt as an
                // EventRecord rather than a generic map.
                sessions = gson.fromJson(jsonObject,
                        new TypeToken<HashMap<String, EventRecord>>() {
                        }.getType());
            } catch (Exception e) {
                sessions = null;
            }
        }
        return sessions;
    }

    public static void saveSessions(Context context,
            HashMap<String, EventRecord> sessions) {
        try{
            Gson gson = new Gson();
            String jsonObject = gson.toJson(sessions, new TypeToken<HashMap<String, EventRecord>>(){}.getType());
            SharedPreferences prefs = getPreferences(context);
            // apply writes asynchronously, so this returns before the data reaches disk.
            prefs.edit().putString("SessionEvent", jsonObject).apply();
        }catch(Exception e){
            // Saving the cache is best effort
        }
    }
}
