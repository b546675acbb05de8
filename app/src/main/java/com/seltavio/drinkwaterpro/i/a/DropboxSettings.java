/*
 * Stores Dropbox link state in the private "Dropbox" shared preferences file: the access token,
 * the account display name and a pending link type. One shared instance is created when
 * getInstance first loads the holder class. Every accessor takes a Context and reads the prefs
 * again, because nothing is cached here. Writes use apply, so the in-memory prefs change at once
 * and the change reaches disk later.
 */
package com.seltavio.drinkwaterpro.i.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class DropboxSettings {

    private static class SettingsHolder {
        public static DropboxSettings INSTANCE = new DropboxSettings();
    }

    public static DropboxSettings getInstance() {
        return SettingsHolder.INSTANCE;
    }

    private SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("Dropbox", Context.MODE_PRIVATE);
    }

    public String getAccessToken(Context context) {
        return getPrefs(context).getString("AccessToken", null);
    }

    public void setAccessToken(Context context, String accessToken) {
        getPrefs(context).edit().putString("AccessToken", accessToken).apply();
    }

    public String getCurrentUser(Context context) {
        return getPrefs(context).getString("CurrentUser", null);
    }

    public void setCurrentUser(Context context, String currentUser) {
        getPrefs(context).edit().putString("CurrentUser", currentUser).apply();
    }

    public int getLinkType(Context context) {
        return getPrefs(context).getInt("LinkType", 0);
    }

    public void setLinkType(Context context, int linkType) {
        getPrefs(context).edit().putInt("LinkType", linkType).apply();
    }

    /**
     * Returns every stored entry, LinkType included, so callers can keep a backup.
     */
    public Map<String, ?> getAll(Context context) {
        return getPrefs(context).getAll();
    }

    /**
     * Only AccessToken and CurrentUser are written back, each cast to String, and other keys in
     * the map are ignored. A null map changes nothing.
     */
    public void restore(Context context, Map<String, ?> backup) {
        if (backup != null) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            if (backup.containsKey("AccessToken")) {
                editor.putString("AccessToken", (String) backup.get("AccessToken"));
            }
            if (backup.containsKey("CurrentUser")) {
                editor.putString("CurrentUser", (String) backup.get("CurrentUser"));
            }
            editor.apply();
        }
    }

}
